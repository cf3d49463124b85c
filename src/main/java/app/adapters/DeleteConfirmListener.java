/*
 * On the delete warning's confirm button, shows the adapter's progress dialog and then has the
 * adapter delete the reply whose id it parses from the stored string.
 */
package app.adapters;

import cn.pedant.SweetAlert.SweetAlertDialog;

class DeleteConfirmListener implements SweetAlertDialog.OnSweetClickListener {

    final ReplyOptionsListener optionsListener;

    DeleteConfirmListener(ReplyOptionsListener optionsListener) {
        this.optionsListener = optionsListener;
    }

    @Override
    public void onClick(SweetAlertDialog sDialog) {
        optionsListener.adapter.showProgress();
        optionsListener.adapter.deleteReply(Integer.parseInt(optionsListener.replyId));
    }
}
