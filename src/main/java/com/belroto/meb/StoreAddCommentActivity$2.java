package com.belroto.meb;

import android.view.View;

class StoreAddCommentActivity$2 implements View.OnClickListener {
    private StoreAddCommentActivity activity;

    StoreAddCommentActivity$2(StoreAddCommentActivity storeAddCommentActivity) {
        this.activity = storeAddCommentActivity;
    }

    @Override
    public void onClick(View v) {
        // Closes without setting a result, so the caller receives RESULT_CANCELED.
        this.activity.comment = "";
        this.activity.commentInput.setText("");
        this.activity.finish();
    }
}
