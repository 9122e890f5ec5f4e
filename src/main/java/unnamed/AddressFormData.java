/*
 * Holds an address form's name, number, title and code as package-visible fields, each set through
 * its own setter.
 */
package unnamed;

public final class AddressFormData {
	String name;
	int number;
	String title;
	String code;
	public AddressFormData(int number) {
	}
	public final void setNumber(int number) {
		this.number = number;
	}
	public final void setName(String name) {
		this.name = name;
	}
	public final void setTitle(String title) {
		this.title = title;
	}
	public final void setCode(String code) {
		this.code = code;
	}
	
}
