package com.valnotix.touchbridge

/**
 * Описание запущенного видеопотока.
 */
data class VideoStreamInfo(
    val width: Int,
    val height: Int,
    val fps: Int,
    val bitrate: Int,
    /**
     * Частота обновления экрана источника. 0 = не определена.
     */
    val sourceRefreshRate: Int = 0
)
