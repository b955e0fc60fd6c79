/*
 * Binds a list of VideoModal entries to inflated item_video_gallery rows. Each row shows the
 * entry's name, duration text and size text, and a tap starts VideoActivity with the entry's path
 * under "videoUrl". The adapter keeps the list it was given, without copying it, and reads it on
 * every bind and count.
 */
package record.androidhive.floatingview;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import info.androidhive.floatingview.R;

import java.util.List;

import record.androidhive.floatingview.modal.VideoModal;

/**
 * Lists the recordings by name, duration and size; a tap plays one in VideoActivity.
 */
public class VideoGalleryAdapter extends RecyclerView.Adapter<VideoGalleryAdapter.ViewHolder> {

    private final List<VideoModal> listVideos;
    private final Context context;

    public VideoGalleryAdapter(List<VideoModal> listVideos, Context context) {
        this.listVideos = listVideos;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself. The parent is passed
        // only so the row's layout parameters are resolved.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_video_gallery, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final VideoModal video = listVideos.get(position);
        holder.txtName.setText(video.name);
        holder.txtTime.setText(video.time);
        holder.txtSize.setText(video.size);
        // The listener is set again on every bind because holders are reused. Without this, a row
        // moved to another position would still play its earlier video.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, VideoActivity.class);
                intent.putExtra("videoUrl", video.path);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return listVideos.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtName, txtTime, txtSize;

        ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txtVideoName);
            txtTime = itemView.findViewById(R.id.txtVideoTime);
            txtSize = itemView.findViewById(R.id.txtVideoSize);
        }
    }
}
