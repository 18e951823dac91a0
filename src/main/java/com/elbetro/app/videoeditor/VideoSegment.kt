package com.elbetro.app.videoeditor

import android.graphics.Bitmap
import android.net.Uri
import androidx.media3.exoplayer.source.ClippingMediaSource

/**
 * 视频片段数据类
 * 存储单个视频片段的所有信息，用于时间轴编辑和缩略图展示
 *
 * @property uri 视频文件URI
 * @property frames 提取的视频帧列表（Bitmap），用于时间轴缩略图显示
 * @property clipSource Media3的ClippingMediaSource，用于实际的片段裁剪和播放
 * @property startMs 片段起始时间（毫秒）
 * @property endMs 片段结束时间（毫秒）
 */
data class VideoSegment(
    val uri: Uri, // 视频文件的URI地址
    var frames: List<Bitmap>, // 视频帧的Bitmap列表，用于缩略图展示
    var clipSource: ClippingMediaSource? = null, // Media3裁剪源，用于精确的片段播放
    var startMs: Long = 0L, // 片段起始时间，默认为0
    var endMs: Long = Long.MIN_VALUE // 片段结束时间，未设置时为MIN_VALUE
)
