/*
 * Keeps the signed-in user's profile and verification flag in a private SharedPreferences file
 * named by PREF_NAME. The constructor makes one editor, and every setter reuses it. Each setter
 * commits right away, so the value is written before the call returns. Getters fall back to a
 * default when a key was never written: false, -1, 0 or an empty string.
 */
package in.soldatia.dlview.storage;

import android.content.Context;
import android.content.SharedPreferences;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SessionManager {
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	private Context _context;
	private int PRIVATE_MODE = Context.MODE_PRIVATE;
	private static final String PREF_NAME = "dlview";

	public SessionManager(Context context) {
		this._context = context;
		pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		editor = pref.edit();
	}

	public void setVerified(@NotNull boolean verified) {
		editor.putBoolean("verified", verified);
		editor.commit();
	}

	/**
	 * Stays false until setVerified(true) has been committed.
	 */
	public boolean getVerified() {
		return pref.getBoolean("verified", false);
	}

	public void setEmail(@Nullable String email) {
		editor.putString("email", email);
		editor.commit();
	}

	public void setFirstName(@NotNull String firstName) {
		editor.putString("firstName", firstName);
		editor.commit();
	}

	public void setLastName(@NotNull String lastName) {
		editor.putString("lastName", lastName);
		editor.commit();
	}

	public void setPicUrl(@NotNull String picUrl) {
		editor.putString("picUrl", picUrl);
		editor.commit();
	}

	public void setPhone(@NotNull String phone) {
		editor.putString("phone", phone);
		editor.commit();
	}

	public void setUserType(@NotNull int userType) {
		editor.putInt("userType", userType);
		editor.commit();
	}

	/**
	 * Unboxing a null userId throws NullPointerException before anything is written.
	 */
	public void setUserId(@NotNull Long userId) {
		editor.putLong("userId", userId);
		editor.commit();
	}

	public void setDleId(@NotNull String dleId) {
		editor.putString("dleId", dleId);
		editor.commit();
	}


	@NotNull
	public Long getUserId() {
		// The stored primitive long is autoboxed, and -1 means no user id has been saved.
		return pref.getLong("userId", -1);
	}

	@NotNull
	public String getFirstName() {
		return pref.getString("firstName", "");
	}

	@NotNull
	public String getLastName() {
		return pref.getString("lastName", "");
	}

	@NotNull
	public String getEmail() {
		return pref.getString("email", "");
	}

	@NotNull
	public String getPicUrl() {
		return pref.getString("picUrl", "");
	}

	@NotNull
	public int getUserType() {
		return pref.getInt("userType", 0);
	}

	public String getPhone() {
		return pref.getString("phone", "");
	}

	public String getDleId() {
		return pref.getString("dleId", "");
	}
}
