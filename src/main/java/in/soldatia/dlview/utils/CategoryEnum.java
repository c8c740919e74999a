/*
 * Categories with explicit numeric codes; TRAINING is 8 while its ordinal() is 7, so use
 * getNumVal.
 */
package in.soldatia.dlview.utils;

public enum CategoryEnum {
	HOME(0),
	HEALTH(1),
	EDUCATION(2),
	ENERGY(3),
	LIFESTYLE(4),
	POLLUTION(5),
	NUTRITION(6),
	TRAINING(8);

	private int numVal;

	CategoryEnum(int numVal) {
		this.numVal = numVal;
	}

	public int getNumVal() {
		return numVal;
	}
}
