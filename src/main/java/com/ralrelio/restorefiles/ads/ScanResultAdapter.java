/*
 * Binds each ScanItem to a card holding a thumbnail and a check box. The thumbnail is built by
 * reading the item's start-to-end byte range from the file at its path, trimming a wrapper when
 * the bytes do not open with the JPEG marker, and passing the bytes to Glide as a bitmap.
 * Selection state lives in the ScanItem objects of the list given to the constructor, not in the
 * views. The check box listener writes into the item, a card click toggles the check box, and
 * getCheckedItems and uncheckAll read or reset the items.
 */
package com.ralrelio.restorefiles.ads;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.ralrelio.restorefiles.R;
import com.ralrelio.restorefiles.model.ScanItem;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows scanned image items in a RecyclerView with selectable check boxes.
 */
public class ScanResultAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private ArrayList<ScanItem> items;
    private Context context;

    public ScanResultAdapter(Context context, ArrayList<ScanItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }

    /**
     * Reads the byte range from start up to end; the length is end minus start cast to int, e.g.
     * start 1000 and end 5096 read 4096 bytes. An end below start gives a negative length, which
     * allocate rejects.
     */
    private byte[] readBytes(long start, long end, FileChannel fileChannel) throws IOException {
        int length = (int) (end - start);
        ByteBuffer bb = ByteBuffer.allocate(length);
        fileChannel.position(start);
        fileChannel.read(bb);
        ((Buffer) bb).flip();
        // After flip, compact moves the bytes read to index zero, where they already start, and
        // array returns the whole backing array of the allocated length.
        bb.compact();
        return bb.array();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((ScanResultHolder) viewHolder, i);
    }

    /**
     * Any read or decode exception is logged and the thumbnail is cleared, so a recycled view
     * shows nothing of its earlier item; the check box and card listeners below are still
     * attached.
     */
    public void bindItem(final ScanResultHolder holder, int position) {
        ScanItem item = items.get(position);
        String path = item.getPath();
        try {
            File file1 = new File(path);
            FileChannel channel1 = new FileInputStream(file1).getChannel();

            byte[] img;
            // The inner finally closes the channel even when the read throws, before the outer
            // catch handles the error.
            try {
                img = readBytes(item.getStart(), item.getEnd(), channel1);
            } finally {
                channel1.close();
            }

            String sig = "";
            // Hex of the first three bytes, for example 0xFF 0xD8 0xFF gives "FFD8FF". Data
            // shorter than three bytes throws here and falls to the catch.
            for (int i = 0; i < 3; i++)
                sig += String.format("%02X", img[i]);
            // Data without the JPEG start marker carries a 4-byte header and a 3-byte trailer
            if (!sig.equals("FFD8FF")) {
                // For a 100-byte array this keeps indices 4 through 96, 93 bytes. An array shorter
                // than 7 bytes makes the range invalid and throws into the catch.
                img = Arrays.copyOfRange(img, 4, img.length - 3);
            }
            // Glide loads asynchronously into the holder's ImageView, replacing any request still
            // pending for that view.
            Glide.with(context).asBitmap().load(img).into(holder.thumbnail);
        } catch (Exception e) {
            Log.v("kml_eeee", ""+e.getMessage());
            e.printStackTrace();
            Glide.with(context).clear(holder.thumbnail);
        }
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                items.get(holder.getAdapterPosition()).setChecked(b);
            }
        });

        // The listener is attached first, so this call can fire it and write the item's own value
        // back into the same item.
        holder.checkBox.setChecked(items.get(position).isChecked());

        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling goes through the check box, so its listener stores the new value in the
                // item.
                holder.checkBox.setChecked(!items.get(holder.getAdapterPosition()).isChecked());
            }
        });
    }


    public ScanResultHolder inflateHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.scan_result_item, viewGroup, false);
        return new ScanResultHolder(view);
    }

    /**
     * Returns the same ScanItem objects, in list order, not copies.
     */
    public ArrayList<ScanItem> getCheckedItems() {
        ArrayList<ScanItem> checkedItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isChecked())
                checkedItems.add(items.get(i));
        }
        return checkedItems;
    }

    public void uncheckAll() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setChecked(false);
        }
    }

    /**
     * Looks up the three views once per inflated layout, so later binds reuse them.
     */
    public class ScanResultHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private CheckBox checkBox;
        private CardView card;

        private ScanResultHolder(View itemView) {
            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.imgItem);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkItem);
            card = (CardView) itemView.findViewById(R.id.cardItem);
        }
    }
}
