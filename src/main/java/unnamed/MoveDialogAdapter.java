package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belroto.meb.MyBookActivity;

/**
 * The choices of the move dialog. Each item is a key ("archive", "shelf" or "delete"), shown
 * under its label.
 */
public final class MoveDialogAdapter extends ArrayAdapter<String> {

  public MoveDialogAdapter(Context context, MyBookActivity activity, String[] options) {
    super(context, android.R.layout.simple_list_item_1, options);
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    TextView view = (TextView) super.getView(position, convertView, parent);
    String key = getItem(position);
    if ("archive".equals(key)) {
      view.setText("Move to Archive");
    } else if ("shelf".equals(key)) {
      view.setText("Move to My Shelf");
    } else if ("delete".equals(key)) {
      view.setText("Delete from account");
    }
    return view;
  }
}
