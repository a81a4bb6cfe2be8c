package Joe_oraners;

/** The hooks KeyPressThread calls for a held key and for a key handler's error. */
public class Joe_oraners_2 {
	/** There is nothing to pause here, so a held key is not swallowed: it is delivered. */
	public static void pause() throws Exception {
		throw new Exception("nothing to pause");
	}

	public static void showError(Throwable error) {
		error.printStackTrace();
	}
}
