/*
 * Refreshes the banner view obtained from the stored StoreMainActivity each time its view is
 * clicked, with no gate or network check.
 */
package com.belroto.meb;

import android.view.View;

import unnamed.BookCellAdapter;

public class StoreCellBannerRefreshListener implements View.OnClickListener {
   private final StoreMainActivity activity;

   public StoreCellBannerRefreshListener(BookCellAdapter adapter, StoreMainActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View view) {
      this.activity.getBannerView().refresh();
   }
}
