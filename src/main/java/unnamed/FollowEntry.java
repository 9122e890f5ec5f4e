/*
 * Holds one followed item's id, path and name; the constructor stores these three and ignores the
 * activity.
 */
package unnamed;

import com.belroto.meb.StoreMyFollowBookActivity;

public final class FollowEntry {
	public String id;
	public String path;
	public String name;
	
	public FollowEntry(StoreMyFollowBookActivity activity, String id, String path, String name) {
		this.id = id;
		this.path = path;
		this.name = name;
	}
}
