package com.mideria.mcm;

/// Indicates whether the client is in a valid or invalid state.
enum ClientValidity {

	/// Validity has not been established.
	NotEstablished(0),

	/// The client is valid.
	Valid(1),

	/// The client is not valid.
	Invalid(2);

	/**
	 * current() compares the native setting against these numbers, so changing one changes which
	 * constant it maps to.
	 */
	private ClientValidity (final int value) {
		this.value = value;
	}

	/**
	 * Get the current ClientValidity.
	 * @return The ClientValidity matching the current internal setting, or Invalid for any unknown value.
	 */
	public static ClientValidity current() {
		// Anything other than 0 or 1, including unexpected values, maps to Invalid.
		int clientValidity = getClientValidity();
		if (clientValidity == ClientValidity.NotEstablished.getValue())
			return ClientValidity.NotEstablished;
		else if (clientValidity == ClientValidity.Valid.getValue())
			return ClientValidity.Valid;
		else
			return ClientValidity.Invalid;

	}

	/**
	 * Get the current value of the internal ClientValidity setting.
	 * @return The current ClientValidity value.
	 */
	private static native int getClientValidity ();


	/**
	 * Get the underlying value of this ClientValidity level.
	 * @return The numeric value of this ClientValidity.
	 */
	public int getValue() {
		return this.value;
	}

	private final int value;
}
