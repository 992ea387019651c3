package net.dallania.gadget.bhnlib.http.response;

/**
 * Base of the list rows that can be ticked for deletion while their list is in edit mode.
 */
public class EditItem {
	// ========================================================================
	// Fields
	// ========================================================================
	/**
	 * true while the row is ticked in edit mode
	 */
	private boolean editable;

	// ========================================================================
	// Getters / Setters
	// ========================================================================
	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}
}
