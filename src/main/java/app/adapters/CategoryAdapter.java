/*
 * Shows a list of categories in a RecyclerView, one row per Category, filling in its title,
 * content and question count. Tapping a row opens the CatPosts screen for that category. The
 * adapter keeps the list the caller passed in, so the row count and the bound data follow whatever
 * that list holds when RecyclerView asks.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import models.Category;

import ir.elmezo.q2a.CatPosts;
import ir.elmezo.q2a.R;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>{
    private Context context;
    private List<Category> categories;

    public CategoryAdapter(Context context, List<Category> categories) {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(context).inflate(R.layout.cats_list,parent,false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, @SuppressLint("RecyclerView") int position) {
      // Each bind overwrites all three texts, so a recycled row never shows the previous
      // category's values.
      holder.titleView.setText(categories.get(position).getTitle());
      holder.contentView.setText(categories.get(position).getContent());
      holder.countView.setText(categories.get(position).getQuestionCount());
      holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              // The category id and title travel as the "catid" and "cattitle" extras. The
              // listener looks up the list at the position captured during binding.
              Intent i=new Intent(context, CatPosts.class);
              i.putExtra("catid",categories.get(position).getId());
              i.putExtra("cattitle",categories.get(position).getTitle());
              context.startActivity(i);
          }
      });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * Looks up the three text views once per inflated row, so binding does not search the layout
     * again.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView, contentView, countView;

        CategoryViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.cat_title);
            contentView = itemView.findViewById(R.id.cat_content);
            countView = itemView.findViewById(R.id.cat_qcount);
        }
    }
}
