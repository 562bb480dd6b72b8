/*
 * Holds employee type ids. Cashier, clerk and manager (0 to 2) also index two parallel arrays of
 * description strings and avatar drawables. Both arrays are built once when the class loads, so
 * TextFactory and GameData must be usable by then.
 */
package com.valritor.sp2;

public class EmployeeDictionary {

	// Employee ID constants
	public static final int EMPLOYEE_CASHIER = 0;
	public static final int EMPLOYEE_CLERK = 1;
	public static final int EMPLOYEE_MANAGER = 2;
	/**
	 * -1 lies outside the 0 to 2 range the arrays cover, so it cannot index them.
	 */
	public static final int EMPLOYEE_ANY = -1;

	public static final int EMPLOYEE_WAITER = 100;
	public static final int EMPLOYEE_CHEF = 101;
	public static final int EMPLOYEE_BARTENDER = 102;

	public static final int EMPLOYEE_POLICE = 201;
	public static final int EMPLOYEE_REPAIRMAN = 202;

	// descriptions
	public static final String[] employeeFunction = {
		TextFactory.getString(R.string.store_capacity) + " +1",
		TextFactory.getString(R.string.average_purchase) + " +" + Math.round(GameData.CLERK_PRICE_INCREASE * 100) + "%",
		String.format(TextFactory.getString(R.string.orders_inventory), Math.round(GameData.MANAGER_COST_REDUCTION * 100))
	};

	// drawable ID for available employee types
	public static final int[] avatarBitmapId = {
		R.drawable.employee_cashier,
		R.drawable.employee_clerk,
		R.drawable.employee_manager
	};

}
