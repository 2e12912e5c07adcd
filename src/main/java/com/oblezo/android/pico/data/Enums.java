/*
 * Holds setting enums that map to and from stored integer codes. Each findValue does a linear
 * reverse lookup and returns DISABLED for any code it does not know.
 */
package com.oblezo.android.pico.data;

public class Enums {

	public static enum UserControlled {
		DISABLED(0),
		ENABLED(1),
		USER_CONTROLLED(2);

		private final int value;

		private UserControlled(int i) {
			value = i;
		}

		public int getValue() {
			return value;
		}

		/**
		 * For example, 2 gives USER_CONTROLLED, while 5 or -1 match nothing and give DISABLED.
		 */
		public static UserControlled findValue(int value) {
			UserControlled[] array = UserControlled.values();
			for (UserControlled s : array) {
				if (s.value == value) {
					return s;
				}
			}
			return DISABLED;
		}

	}

	public static enum UserControlledWithDefaults {
		DISABLED(0),
		ENABLED(1),
		USER_CONTROLLED_DEFAULT_DISABLED(2),
		USER_CONTROLLED_DEFAULT_ENABLED(3);

		private final int value;

		private UserControlledWithDefaults(int i) {
			value = i;
		}

		public int getValue() {
			return value;
		}

		/**
		 * For example, 3 gives USER_CONTROLLED_DEFAULT_ENABLED, and any code outside 0 to 3 gives
		 * DISABLED.
		 */
		public static UserControlledWithDefaults findValue(int value) {
			UserControlledWithDefaults[] array = UserControlledWithDefaults.values();
			for (UserControlledWithDefaults s : array) {
				if (s.value == value) {
					return s;
				}
			}
			return DISABLED;
		}

	}

	public static enum BooleanExtended {
		TRUE,
		FALSE,
		NOT_INITIALIZE
	}

}
