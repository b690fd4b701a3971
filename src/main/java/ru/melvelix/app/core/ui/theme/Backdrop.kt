package ru.melvelix.app.core.ui.theme

/** Подложка-фон: фактура дерева или бархат. */
enum class Backdrop { WOOD, VELVET }
