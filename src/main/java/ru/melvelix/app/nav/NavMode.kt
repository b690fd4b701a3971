package ru.melvelix.app.nav

/** Режимы навигации: key — ключ профиля (пустой у AZIMUTH и TRACK), title — подпись. */
enum class NavMode(val key: String, val title: String) {
    /**
     * Empty key for modes that do not use a routing profile.
     */
    AZIMUTH("", "По азимуту"),
    FOOT("foot", "Пешком"),
    BIKE("bike", "Велосипед"),
    CAR("car", "Авто"),
    CAR_DIRT("car_dirt", "Грунтовки"),
    TRACK("", "По треку"),
}
