/*
 * Lists three horizontal text anchor positions: left, centre and right.
 */
package ru.melvelix.app.apexdsp.ui

enum class TextAnchor { LEFT, CENTER, RIGHT }
