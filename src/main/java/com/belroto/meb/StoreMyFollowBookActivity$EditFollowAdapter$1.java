package com.belroto.meb;

import android.view.View;

import unnamed.EditFollowAdapter;
import unnamed.FollowEntry;

public class StoreMyFollowBookActivity$EditFollowAdapter$1 implements View.OnClickListener
{
  private EditFollowAdapter adapter;
  private final FollowEntry item;

  public StoreMyFollowBookActivity$EditFollowAdapter$1(EditFollowAdapter paramEditFollowAdapter, FollowEntry paramFollowEntry)
  {
    this.adapter = paramEditFollowAdapter;
    this.item = paramFollowEntry;
  }

  // removes the follow entry of this row through the owning activity
  @Override
  public void onClick(View paramView)
  {
    // The entry's id field becomes deleteFollow's type argument, and its path field becomes the id
    // argument.
    EditFollowAdapter.getActivity(adapter).deleteFollow(item.id, item.path);
  }
}
