/*
 * Lists messages in a RecyclerView, each row showing the sender name, date and text, plus an
 * avatar loaded with Glide. What a row does depends on how the signed-in user relates to the
 * message. When the current user is the recipient, a long press opens a dialog to copy the text or
 * reply, and tapping the avatar opens the sender's UserPage. When the current user is the sender,
 * the avatar opens the recipient's page instead. showMessageMenu builds the dialog from the
 * sender's id, name, image and text taken from the bound row.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import models.MessageItem;

import ir.elmezo.q2a.NewMessage;
import ir.elmezo.q2a.R;
import ir.elmezo.q2a.UserPage;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    private Context context;
    private List<MessageItem> messages;

    public MessageAdapter(Context context, List<MessageItem> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=LayoutInflater.from(context).inflate(R.layout.message_items,parent,false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder,  @SuppressLint("RecyclerView") int position) {
        holder.contentView.setText(messages.get(position).getContent());
        holder.usernameView.setText(messages.get(position).getUsername());
        holder.dateView.setText(messages.get(position).getDate());
        // Glide fetches the image asynchronously and places it in the avatar view once it has
        // loaded.
        Glide.with(context).load(messages.get(position).getImage()).into(holder.imageView);
        // Only messages the current user received get the copy-or-reply menu, since a reply is
        // addressed to the sender id.
        if(messages.get(position).getCurrentUserId() == messages.get(position).getToUserId()) {
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showMessageMenu(messages.get(position).getFromUserId(), messages.get(position).getUsername(), messages.get(position).getImage(), messages.get(position).getContent());
                    // Returning false leaves the long press unconsumed, so other long-click
                    // handling can still run.
                    return false;
                }
            });
        } else {
            // recycled holders must not keep the menu of a previously bound message
            holder.itemView.setOnLongClickListener(null);
        }
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picks the other party of the conversation: the sender when the current user
                // received the message, or the recipient when the current user sent it. If the
                // current user is neither, the tap does nothing. Both branches pass the row's
                // username as the profile name.
                if(messages.get(position).getCurrentUserId() == messages.get(position).getToUserId()) {
                    Intent i = new Intent(context, UserPage.class);
                    i.putExtra("userid", messages.get(position).getFromUserId());
                    i.putExtra("username", messages.get(position).getUsername());
                    context.startActivity(i);
                } else if (messages.get(position).getCurrentUserId() == messages.get(position).getFromUserId()){
                    Intent i = new Intent(context, UserPage.class);
                    i.putExtra("userid", messages.get(position).getToUserId());
                    i.putExtra("username", messages.get(position).getUsername());
                    context.startActivity(i);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Caches the row's three text views and its avatar view when the row is inflated.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder {
        private TextView usernameView,dateView,contentView;
        private ImageView imageView;

        MessageViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.msg_content);
            usernameView = itemView.findViewById(R.id.msg_username);
            dateView = itemView.findViewById(R.id.msg_date);
            imageView = itemView.findViewById(R.id.msg_img);
        }
    }

    //show message menu
    private void showMessageMenu(final int userId, final String username, final String imageUrl, final String content){
        // The order of the items fixes the indices used below: 0 copies and 1 replies.
        String[] items = {context.getString(R.string.copy), context.getString(R.string.msg_reply)};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case 0: // copy
                        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The text goes to the clipboard as plain text labelled "text", replacing
                        // the current clip.
                        ClipData clip = ClipData.newPlainText("text", content);
                        clipboard.setPrimaryClip(clip);
                        break;
                    case 1: //reply
                        // Reply opens NewMessage addressed to the original sender, passing their
                        // id, name and avatar URL.
                        Intent i = new Intent(context, NewMessage.class);
                        i.putExtra("fromuserid", userId);
                        i.putExtra("username", username);
                        i.putExtra("img", imageUrl);
                        context.startActivity(i);
                        break;
                }
            }
        });
        builder.show();
    }
}
