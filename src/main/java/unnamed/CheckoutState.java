/*
 * Holds a checkout option's id, label, priority, count and enabled and selected flags. Only id is
 * set by the constructor.
 */
package unnamed;

public final class CheckoutState {
	// id
    public int id;
    // label
    public String label;
    
    public int priority;
    // count
    public int count;

    public Boolean enabled;
    
    public Boolean selected;
    
    public CheckoutState(int id) {
        this.id = id;
    }
}
