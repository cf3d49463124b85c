/*
 * Lists question posts in a RecyclerView, showing each post's title, author and date text, its
 * view, like, dislike and reply counts, and the author's avatar. Tapping the row opens PostContent
 * for that post, and tapping the avatar opens the author's UserPage. Each bind also sets a lock
 * icon for closed posts and swaps the row background for posts marked best. Both cases are set on
 * every bind, so recycled rows carry no stale state.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import models.Post;

import ir.elmezo.q2a.PostContent;
import ir.elmezo.q2a.R;
import ir.elmezo.q2a.UserPage;

import java.util.List;

public class PostAdapter extends RecyclerView.Adapter<PostAdapter.PostViewHolder> {

    private Context context;
    private List<Post> posts;

    public PostAdapter(Context context, List<Post> posts) {
        this.context = context;
        this.posts = posts;
    }

    @Override
    public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.post_items, parent, false);
        return new PostViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PostViewHolder holder,@SuppressLint("RecyclerView") int position) {
        holder.titleView.setText(posts.get(position).getTitle());
        holder.userDateView.setText(posts.get(position).getUserDate());
        holder.viewsView.setText(posts.get(position).getViews());
        holder.likeView.setText(posts.get(position).getLikes());
        holder.dislikeView.setText(posts.get(position).getDislikes());
        holder.repliesView.setText(posts.get(position).getReplies());
        // Glide loads the avatar asynchronously from the post's image URL.
        Glide.with(context).load(posts.get(position).getImage()).into(holder.imageView);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A user id of 0 leaves the avatar tap with no effect; any other id opens that
                // user's profile page.
                if(posts.get(position).getUserId()!=0){
                    Intent i = new Intent(context, UserPage.class);
                    i.putExtra("userid",posts.get(position).getUserId());
                    i.putExtra("username",posts.get(position).getUsername());
                    // This flag asks the system to skip the activity transition animation, and the
                    // row tap below does the same.
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivity(i);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, PostContent.class);
                i.putExtra("id", posts.get(position).getId());
                // PostContent receives the closed flag alongside the post id, in the "closed"
                // extra.
                i.putExtra("closed", posts.get(position).getClosed());
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(i);
            }
        });
        // Only a closed value of exactly 1 shows the lock. Any other value hides it and removes it
        // from the layout with GONE.
        if(posts.get(position).getClosed()==1){
            holder.replyLockedView.setVisibility(View.VISIBLE);
        }else{
            holder.replyLockedView.setVisibility(View.GONE);
        }
        // A best value of 1 selects the post_best drawable and anything else selects post_list, so
        // every bind sets a background.
        if(posts.get(position).getBest()==1){
            holder.replyBestView.setBackground(ContextCompat.getDrawable(context,R.drawable.post_best));
        }else{
            holder.replyBestView.setBackground(ContextCompat.getDrawable(context,R.drawable.post_list));
        }
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    /**
     * Finds every row view once when the layout is inflated. The avatar and reply-lock views are
     * images, and the best marker is the row's ConstraintLayout.
     */
    class PostViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView,usernameView,userDateView,viewsView,likeView,dislikeView,repliesView;
        private ImageView imageView,replyLockedView;
        private ConstraintLayout replyBestView;

        PostViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            usernameView = itemView.findViewById(R.id.username);
            userDateView = itemView.findViewById(R.id.userdate);
            viewsView = itemView.findViewById(R.id.views);
            likeView = itemView.findViewById(R.id.like);
            dislikeView = itemView.findViewById(R.id.dislike);
            repliesView = itemView.findViewById(R.id.replies);
            imageView = itemView.findViewById(R.id.img);
            replyLockedView = itemView.findViewById(R.id.reply_locked);
            replyBestView = itemView.findViewById(R.id.reply_best);
        }
    }
}
