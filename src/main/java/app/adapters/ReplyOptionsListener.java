/*
 * Handles the choice made in the four-item menu ReplyAdapter shows for the user's own reply, with
 * indices matching its item order: 0 copies the plain text, 1 opens the edit screen, 2 asks for
 * delete confirmation, 3 shares the text. It reaches the context through the adapter it holds, and
 * DeleteConfirmListener reads adapter and replyId back from it.
 */
package app.adapters;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import cn.pedant.SweetAlert.SweetAlertDialog;

import ir.elmezo.q2a.R;
import ir.elmezo.q2a.Reply_edit;

class ReplyOptionsListener implements DialogInterface.OnClickListener {

    final ReplyAdapter adapter;
    final String content;
    final String replyId;

    ReplyOptionsListener(ReplyAdapter adapter, String content, String replyId) {
        this.adapter = adapter;
        this.content = content;
        this.replyId = replyId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                ClipboardManager clipboard = (ClipboardManager) adapter.context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", content);
                clipboard.setPrimaryClip(clip);
                break;
            case 1:
                // The reply id is passed on as the string it was stored as, and the current
                // activity finishes so it is not left behind the editor.
                Intent intent = new Intent(adapter.context, Reply_edit.class);
                intent.putExtra("reply_id", replyId);
                adapter.context.startActivity(intent);
                ((Activity) adapter.context).finish();
                break;
            case 2:
                // The delete call waits for the confirm button, handled by DeleteConfirmListener.
                new SweetAlertDialog(adapter.context, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("هشدار")
                        .setContentText(adapter.context.getString(R.string.delete_post_notice))
                        .setConfirmText("مطمئن هستم")
                        .setCancelText("خیر")
                        .setConfirmClickListener(new DeleteConfirmListener(this))
                        .show();
                break;
            case 3:
                // Same plain-text share as the adapter's non-owner menu.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "انجمن نمونه");
                sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                adapter.context.startActivity(Intent.createChooser(sendIntent, "اشتراک گذاری با"));
                break;
        }
    }
}
