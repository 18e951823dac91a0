/*
 * Flattens the bitmaps of a list of video segments into one RecyclerView strip, keeping every n-th
 * bitmap of each segment so that density follows unitMs. calculateDisplayFrames builds (segment
 * index, bitmap) pairs, which getItemCount and onBindViewHolder read. refreshFrames swaps in new
 * segments or a new unit, rebuilds the pairs and rebinds every item.
 */
package com.elbetro.app.videoeditor

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.elbetro.app.R

/**
 * 视频缩略图适配器
 * 用于在RecyclerView中显示视频片段的缩略图条带
 *
 * @param segments 视频片段列表
 * @param unitMs 时间单位（毫秒），决定缩略图密度
 * @param onClickFrame 点击缩略图的回调函数，传递所属片段索引和缩略图索引
 */
class VideoThumbnailAdapter(
    private var segments: List<VideoSegment>,
    unitMs: Long,
    private val onClickFrame: (segmentIndex: Int, thumbnailIndex: Int) -> Unit
) : RecyclerView.Adapter<VideoThumbnailAdapter.FrameViewHolder>() {

    /**
     * Can only be set through refreshFrames, so the displayed frames are always rebuilt when it
     * changes.
     */
    var unitMs: Long = unitMs
        private set

    // 展示的帧：(所属片段索引, 缩略图Bitmap)
    private var displayFrames: List<Pair<Int, Bitmap>> = emptyList()

    /**
     * Must come after displayFrames because initializers run in declaration order; placed earlier,
     * the emptyList initializer would overwrite the computed frames.
     */
    init {
        refreshFrames()
    }

    fun refreshFrames(newSegments: List<VideoSegment>? = null, newUnitMs: Long? = null) {
        newSegments?.let { segments = it }
        newUnitMs?.let { unitMs = it }
        displayFrames = calculateDisplayFrames()
        notifyDataSetChanged()
    }

    private fun calculateDisplayFrames(): List<Pair<Int, Bitmap>> {
        val frames = mutableListOf<Pair<Int, Bitmap>>()
        for ((segIndex, seg) in segments.withIndex()) {
            val totalExtracted = seg.frames.size
            val segDurationMs = seg.endMs - seg.startMs
            // An unset endMs of Long.MIN_VALUE is below any startMs, so such segments are skipped
            // like empty ones.
            if (totalExtracted == 0 || seg.endMs <= seg.startMs) continue
            // 计算帧间隔：每 unitMs 毫秒显示一张缩略图
            val frameStep = (totalExtracted * (unitMs.coerceAtLeast(1000).toDouble() / 1000) / (segDurationMs.toDouble() / 1000)).toInt().coerceAtLeast(1)
            // frameStep is the number of extracted frames per unitMs, with unitMs floored at 1000.
            // For example, 20 frames over a 10000 ms segment at unitMs 2000 gives 20*2/10 = 4, so
            // indices 0, 4, 8, 12 and 16 are kept; a result below 1 becomes 1 and keeps every
            // frame.
            for ((idx, bmp) in seg.frames.withIndex()) {
                if (idx % frameStep == 0) {
                    frames.add(Pair(segIndex, bmp))
                }
            }
        }
        return frames
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FrameViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_thumbnail, parent, false)
        return FrameViewHolder(view)
    }

    override fun getItemCount(): Int = displayFrames.size

    override fun onBindViewHolder(holder: FrameViewHolder, position: Int) {
        val (segIndex, bmp) = displayFrames[position]
        holder.imageView.setImageBitmap(bmp)
        holder.imageView.setOnClickListener {
            // position counts across the shown frames of all segments, not within segIndex.
            onClickFrame(segIndex, position)
        }
    }

    class FrameViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.thumbnailImage)
    }
}
