/*
 * Supplies images for Html-rendered text in a TextView. Each image source gets an empty
 * placeholder right away while Glide loads the real drawable in the background. When a load
 * finishes, the target sizes the result against the TextView's width, puts it inside the
 * placeholder, and re-sets the TextView's text so the layout picks up the new bounds. GIFs keep
 * animating because the placeholder starts them and invalidates the TextView on every draw.
 */
package ir.elmezo.q2a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;

public class GlideImageGetter implements Html.ImageGetter {

    private TextView textView;
    /**
     * getDrawable appends each target here, and the list keeps a reference to every request made
     * through this getter.
     */
    private ArrayList<Target> pendingTargets;
    private Context context;

    GlideImageGetter(Context context, TextView textView) {
        this.textView = textView;
        this.context = context;
        pendingTargets = new ArrayList<>();
    }

    @Override
    public Drawable getDrawable(String source) {
        // The placeholder has no bounds or content yet, so Html lays it out with zero size until
        // the load completes.
        PlaceholderDrawable result = new PlaceholderDrawable();
        RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(source);

        DrawableTarget target = new DrawableTarget(result);
        pendingTargets.add(target);

        requestBuilder.into(target);

        return result;
    }

    public class PlaceholderDrawable extends Drawable {
        Drawable drawable;

        public PlaceholderDrawable() { }

        public void setDrawable(Drawable drawable) {
            this.drawable = drawable;
        }

        @Override
        public void draw(Canvas canvas) {
            // Nothing is drawn until a load has filled in drawable. A loop count of -1 makes a GIF
            // loop forever, and the invalidate after each draw asks for another frame.
            if (drawable != null) {
                drawable.draw(canvas);
                if (drawable instanceof GifDrawable) {
                    ((GifDrawable)drawable).setLoopCount(-1);
                    ((GifDrawable)drawable).start();
                }
                textView.invalidate();
            }
        }

        @Override
        public void setAlpha(int alpha) {
            if (drawable != null) {
                drawable.setAlpha(alpha);
            }
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            if (drawable != null) {
                drawable.setColorFilter(colorFilter);
            }
        }

        @Override
        public int getOpacity() {
            if (drawable != null) {
                return drawable.getOpacity();
            }
            // With no content the opacity is 0, the value PixelFormat defines as UNKNOWN.
            return 0;
        }
    }

    public class DrawableTarget extends SimpleTarget<Drawable> {
        PlaceholderDrawable holder;

        DrawableTarget(PlaceholderDrawable holder) {
            this.holder = holder;
        }

        @Override
        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
            Rect rect;
            // Images wider than 100 px are scaled so their right edge sits 24 px short of the
            // TextView's width, with left at 8. A 1000x600 image in a 500 px view gives scale 2
            // and bounds (8,0,476,300), and a 200x100 image gives scale 2.5 and bounds
            // (8,0,476,250). Narrower images are just doubled: 50x40 becomes (8,0,100,80).
            if (resource.getIntrinsicWidth() > 100) {
                float scale;
                if (resource.getIntrinsicWidth() >= textView.getWidth()) {
                    scale = (float) resource.getIntrinsicWidth() / (float) textView.getWidth();
                    rect = new Rect(8, 0, (Math.round(resource.getIntrinsicWidth() / scale)-24), Math.round(resource.getIntrinsicHeight() / scale));
                } else {
                    scale = (float) textView.getWidth() / (float) resource.getIntrinsicWidth();
                    rect = new Rect(8, 0, (Math.round(resource.getIntrinsicWidth() * scale)-24), Math.round(resource.getIntrinsicHeight() * scale));
                }
            } else {
                rect = new Rect(8, 0, resource.getIntrinsicWidth() * 2, resource.getIntrinsicHeight() * 2);
            }
            resource.setBounds(rect);
            holder.setDrawable(resource);
            holder.setBounds(rect);
            // Setting the same text again makes the TextView lay out its spans anew, so the
            // placeholder's new bounds take effect.
            textView.setText(textView.getText());
        }
    }
}
