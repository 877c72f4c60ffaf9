package org.valrilor.ui.editor.diagram.style;

public class PlacementRule {
	public String _type = null;
	public int _side = 0;
	public int _alignment = 0;
	/**
	 * The region starts at 1, while side and alignment start at 0.
	 */
	protected int _region = 1;
	private boolean _enabled = true;

	/**
	 * _type, _side and _alignment take part in equality, so rules that differ only in region or
	 * enabled state compare equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof PlacementRule
				&& ((PlacementRule) obj)._type.equals(_type)
				&& ((PlacementRule) obj)._side == _side
				&& ((PlacementRule) obj)._alignment == _alignment) {
			return true;
		}
		return false;
	}

	public int getAlignment() {
		return _alignment;
	}

	public int getSide() {
		return _side;
	}

	public String getType() {
		return _type;
	}

	public void setAlignment(int _alignment) {
		this._alignment = _alignment;
	}

	public void setSide(int _side) {
		this._side = _side;
	}

	public void setType(String _type) {
		this._type = _type;
	}

	/**
	 * @return Returns the region in which the attachments should be placed.
	 */
	public int getRegion() {
		return _region;
	}

	/**
	 * @param _region
	 *            The region to set.
	 */
	public void setRegion(int _region) {
		this._region = _region;
	}

	/**
	 * @return Returns the _enabled.
	 */
	public boolean isEnabled() {
		return _enabled;
	}

	/**
	 * @param _enabled
	 *            The _enabled to set.
	 */
	public void setEnabled(boolean _enabled) {
		this._enabled = _enabled;
	}

	/**
	 * Copies all five fields, including the protected region and the private enabled state. A new
	 * field must be added here too.
	 */
	public PlacementRule getCopy() {
		PlacementRule rule = new PlacementRule();
		rule._alignment = _alignment;
		rule._enabled   = _enabled;
		rule._region    = _region;
		rule._side      = _side;
		rule._type      = _type;
		return rule;
	}

}
