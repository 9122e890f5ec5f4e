package unnamed;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Holds the views of one shelf row or grid cell, kept in the view's tag while it is recycled.
 */
public final class BookViewHolder {
  public TextView    titleText;
  public TextView    subText;
  public ImageView   cover;
  public ImageView   rateIcon;
  public ImageView   lockIcon;
  public ImageView   checkIcon;
  public ProgressBar coverProgress;
  public ProgressBar downloadProgress;
  public ImageButton selectButton;
  public ImageButton optionButton;
  public Button      cancelButton;
  public Button      downloadButton;
  public TextView    statusText;
}
