/*
 * Wraps another SharedPreferences. Reads go through get(), which fetches the delegate's whole map,
 * reveals the one value and parses it to the asked type. Writes go through ObscuredEditor, which
 * turns every type into its string form and obscures it before passing it to the delegate's
 * editor. Only values are changed; names are stored as given, so contains(), remove() and
 * listeners act on the delegate directly. Since every value is a string, getAll() returns strings,
 * and a value must be read with the get matching its put.
 */
package com.dalrivio.callcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The app's settings, kept in the given preferences file with every value obscured: each value is
 * stored as text, XOR-ed with a key made from the package name and Base64-encoded, so the file
 * holds no readable passwords. Reads give back exactly what was put.
 */
public class ObscuredSharedPreferences implements SharedPreferences {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final SharedPreferences delegate;
	/**
	 * The package name's UTF-8 bytes, cycled over each value; using the same key on write and read
	 * is what makes reveal() undo obscure().
	 */
	private final byte[] key;

	public ObscuredSharedPreferences(Context context, SharedPreferences delegate) {
		this.delegate = delegate;
		this.key = context.getPackageName().getBytes(UTF8);
	}

	/** XORs the bytes with the key, in place; done twice it gives the bytes back. */
	private byte[] xor(byte[] bytes) {
		// The key repeats: with a 20-byte key, value byte 21 is XOR-ed with key[1]. The array is
		// changed in place, which is harmless because callers always pass a fresh array from
		// getBytes or Base64.decode.
		for (int i = 0; i < bytes.length; i++)
			bytes[i] ^= key[i % key.length];
		return bytes;
	}

	private String obscure(String value) {
		if (value == null)
			return null;
		// NO_WRAP keeps the Base64 text on one line, and reveal() decodes with the same flag.
		return Base64.encodeToString(xor(value.getBytes(UTF8)), Base64.NO_WRAP);
	}

	private String reveal(Object stored) {
		// A value the delegate holds as another type, such as an int written without this wrapper,
		// yields null, so the typed getters fall back to their defaults.
		if (!(stored instanceof String))
			return null;
		return new String(xor(Base64.decode((String) stored, Base64.NO_WRAP)), UTF8);
	}

	private String get(String name) {
		// Reads the delegate's entire map for one name, so every getter costs a full getAll() of
		// the delegate.
		return reveal(delegate.getAll().get(name));
	}

	@Override
	public Map<String, ?> getAll() {
		// Values come back revealed as strings, e.g. after putInt with 5 the entry holds "5", not
		// an Integer.
		Map<String, String> all = new HashMap<String, String>();
		for (Map.Entry<String, ?> entry : delegate.getAll().entrySet())
			all.put(entry.getKey(), reveal(entry.getValue()));
		return all;
	}

	@Override
	public String getString(String name, String defValue) {
		String value = get(name);
		return value != null ? value : defValue;
	}

	@Override
	public Set<String> getStringSet(String name, Set<String> defValues) {
		throw new UnsupportedOperationException("string sets are not kept");
	}

	@Override
	public int getInt(String name, int defValue) {
		String value = get(name);
		// A stored value that is not a number throws NumberFormatException rather than returning
		// defValue.
		return value != null ? Integer.parseInt(value) : defValue;
	}

	@Override
	public long getLong(String name, long defValue) {
		String value = get(name);
		return value != null ? Long.parseLong(value) : defValue;
	}

	@Override
	public float getFloat(String name, float defValue) {
		String value = get(name);
		return value != null ? Float.parseFloat(value) : defValue;
	}

	@Override
	public boolean getBoolean(String name, boolean defValue) {
		String value = get(name);
		// parseBoolean gives true only for "true", in any letter case, so any other stored text
		// reads as false.
		return value != null ? Boolean.parseBoolean(value) : defValue;
	}

	@Override
	public boolean contains(String name) {
		// Checks the plain name on the delegate, which works because names are never obscured.
		return delegate.contains(name);
	}

	@Override
	public Editor edit() {
		return new ObscuredEditor(delegate.edit());
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		// The listener hears the delegate's changes under plain names, but the SharedPreferences
		// it is handed is the delegate, whose values are still obscured.
		delegate.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		delegate.unregisterOnSharedPreferenceChangeListener(listener);
	}

	private class ObscuredEditor implements Editor {
		private final Editor editor;

		ObscuredEditor(Editor editor) {
			this.editor = editor;
		}

		@Override
		public Editor putString(String name, String value) {
			// a null value removes the setting, as for plain preferences
			editor.putString(name, obscure(value));
			return this;
		}

		@Override
		public Editor putStringSet(String name, Set<String> values) {
			throw new UnsupportedOperationException("string sets are not kept");
		}

		@Override
		public Editor putInt(String name, int value) {
			// Numbers and booleans are all stored through putString as text, which the matching
			// getter parses back, e.g. putInt 42 stores "42" and getInt reads 42.
			return putString(name, Integer.toString(value));
		}

		@Override
		public Editor putLong(String name, long value) {
			return putString(name, Long.toString(value));
		}

		@Override
		public Editor putFloat(String name, float value) {
			// Float.toString produces text that Float.parseFloat reads back to the same float.
			return putString(name, Float.toString(value));
		}

		@Override
		public Editor putBoolean(String name, boolean value) {
			return putString(name, Boolean.toString(value));
		}

		@Override
		public Editor remove(String name) {
			editor.remove(name);
			return this;
		}

		@Override
		public Editor clear() {
			// Clears through the delegate's editor; on Android a clear in an edit is applied
			// before that edit's puts, whatever order they were called in.
			editor.clear();
			return this;
		}

		@Override
		public boolean commit() {
			// Values reach the delegate only here or in apply(); until then the getters still see
			// the old values.
			return editor.commit();
		}

		@Override
		public void apply() {
			editor.apply();
		}
	}
}
