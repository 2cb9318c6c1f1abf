/*
 * Lists the files in the folder where DownlistActivity saves its downloads, one row per file with
 * a play button and a delete button. The file array is read once in onCreate and read again after
 * each delete. Play hands the file's absolute path and name to LocalPlayActivity.
 */
package com.peldano.yuebo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.util.ArrayList;

public class LocalMovieActivity extends AppCompatActivity {
    FileAdapter movieAdapter;
    /**
     * A snapshot of the folder's entries, which the adapter reads directly. It is null when the
     * folder does not exist, and getItemCount treats that as empty.
     */
    File[] localFiles;
    File movieDir;
    String moviePath;
    ArrayList<String> localNames;
    ArrayList<String> localPaths;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_movie);
        RecyclerView localMovieListView=(RecyclerView)findViewById(R.id.rc_localmovie);
        localNames=new ArrayList<String>();
        localPaths=new ArrayList<String>();
        FileDownloader.setup(this);
        // Uses the same root path and subfolder as DownlistActivity, so finished downloads appear
        // here.
        moviePath = FileDownloadUtils.getDefaultSaveRootPath()
                + File.separator + "dfhdownload" + File.separator;
        Log.e("path","filepath==="+moviePath);
        movieDir=new File(moviePath);
        // listFiles guarantees no particular order, so the rows may not be sorted by name.
        localFiles=movieDir.listFiles();
        LinearLayoutManager moviemanager = new LinearLayoutManager(this);
        localMovieListView.setLayoutManager(moviemanager);
        movieAdapter=new FileAdapter();
        localMovieListView.setAdapter(movieAdapter);

    }
    class FileHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        Button playButton,deleteButton;

        public FileHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.tv_localname);
            playButton = (Button) view.findViewById(R.id.bt_localpaly);
            deleteButton = (Button) view.findViewById(R.id.bt_localdel);
        }
    }
    private class FileAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {
            bindHolder((FileHolder) viewholder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewgroup, int viewType) {
            return createItemView(viewgroup, viewType);
        }

        public FileHolder createItemView(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(LocalMovieActivity.this).inflate(R.layout.item_localmovie, parent, false);
            return new FileHolder(v);
        }

        public void bindHolder(final FileHolder holder, final int position) {
            // position is captured when the row is bound. After a delete the whole list is
            // rebound, so the captured indices are refreshed.
            holder.nameView.setText(localFiles[position].getName());
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent localplay = new Intent(LocalMovieActivity.this, LocalPlayActivity.class);
                    localplay.putExtra("local_path",localFiles[position].getAbsolutePath());
                    localplay.putExtra("local_name",localFiles[position].getName());
                    startActivity(localplay);
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The result of delete is ignored and the folder is listed again either way,
                    // so a file that could not be deleted stays in the list.
                    localFiles[position].delete();
                    localFiles=movieDir.listFiles();
                    movieAdapter.notifyDataSetChanged();
                }
            });

        }
        @Override
        public int getItemCount() {
            if (localFiles == null || localFiles.length == 0) {
                return 0;
            } else {
                return localFiles.length;
            }
        }
    }
}
