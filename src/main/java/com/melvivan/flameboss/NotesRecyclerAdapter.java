/*
 * Shows a cook's notes in a RecyclerView, one row per ServerResponse.Note, with the update time,
 * the note rendered from HTML, and a delete button. Tapping a row opens CookActivity's add-note
 * dialog with that note's id, and confirming delete asks CookActivity's mFbMqtt to delete the
 * note. The adapter expects its Context to be a CookActivity and never changes mNotes itself, so
 * whoever updates the list must notify the adapter.
 */
package com.melvivan.flameboss;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class NotesRecyclerAdapter extends RecyclerView.Adapter<NotesRecyclerAdapter.ViewHolder> {

    /**
     * The list is held by reference, and both the item count and each row are read straight from
     * it.
     */
    public ArrayList<ServerResponse.Note> mNotes;
    /**
     * Must be a CookActivity, because both click handlers cast it to reach the fragment manager
     * and mFbMqtt.
     */
    private Context mContext;

    public NotesRecyclerAdapter(ArrayList<ServerResponse.Note> notes, Context context) {
        this.mNotes = notes;
        this.mContext = context;
    }

    @Override
    public NotesRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_item_notes, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The time text is built from updated_at, so an edited note shows the time of its last
        // change.
        holder.getTimestamp().setText(HistoryRecyclerAdapter.formatDateAndTimes(mContext, mNotes.get(position).updated_at, null));
        holder.getNoteContent().setText(stringToSpanned(mNotes.get(position).note));
        holder.getNoteRow().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the dialog for the note at the bound position and passes its id so the
                // dialog works on that note.
                CookActivity.AddNoteDialogFragment.newInstance(mNotes.get(position).id).show(((CookActivity) mContext).getSupportFragmentManager(), "AddNoteDialog");
            }
        });
        holder.getDeleteButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("").
                        setMessage("Are you sure you want to delete this note?")
                        .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                            // Only requests the deletion; the row stays until the list is updated
                            // and the adapter is notified.
                            public void onClick(DialogInterface dialog, int id) {
                                ((CookActivity) mContext).mFbMqtt.deleteNote(mNotes.get(position).id);
                            }
                        })
                        .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                            // Left empty so that No only closes the dialog.
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mNotes.size();
    }

    /**
     * Looks up the row's views once per holder so that rebinding reuses them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTimestamp, mNoteContent;
        private Button mDeleteButton;
        private LinearLayout mNoteRow;

        public ViewHolder(View itemView) {
            super(itemView);
            mTimestamp = itemView.findViewById(R.id.note_timestamp);
            mNoteContent = itemView.findViewById(R.id.note_content);
            mDeleteButton = itemView.findViewById(R.id.button_delete_note);
            mNoteRow = itemView.findViewById(R.id.note_row);
        }

        public TextView getTimestamp() {
            return mTimestamp;
        }

        public TextView getNoteContent() {
            return mNoteContent;
        }

        public Button getDeleteButton() {
            return mDeleteButton;
        }

        public LinearLayout getNoteRow() {
            return mNoteRow;
        }
    }

    /**
     * Same conversion as MyUtilities.stringToSpanned: legacy mode on Android N and later, and the
     * older call below that.
     */
    public static Spanned stringToSpanned(String string) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(string, Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            return Html.fromHtml(string);
        }
    }
}
