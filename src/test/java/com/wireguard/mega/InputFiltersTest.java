/*
 * Robolectric tests that put one input filter on a real EditText and check what text survives
 * typing, appending and replacing. Each field is built by field(), which sets the starting text
 * before installing the filter, so that text is never filtered and only later edits go through it.
 * Phone.reset() runs before each test.
 */
package com.wireguard.mega;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import com.wireguard.android.widget.EmailInputFilter;
import com.wireguard.android.widget.KeyInputFilter;
import com.wireguard.android.widget.NameInputFilter;
import com.wireguard.crypto.KeyPair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 16: what the input filters in com.wireguard.android.widget let into a field. */
@RunWith(RobolectricTestRunner.class)
public class InputFiltersTest {
    @Before
    public void newStart() {
        Phone.reset();
    }

    private static EditText field(InputFilter f, String start) {
        EditText e = new EditText(RuntimeEnvironment.getApplication());
        e.setText(start);
        // Installing the filter after setText means the start value skips it; every later setText
        // or append is filtered.
        e.setFilters(new InputFilter[]{f});
        return e;
    }

    private static String repeat(char c, int n) {
        return String.valueOf(c).repeat(n);
    }

    @Test
    public void nameFilterKeepsAllowedCharactersUpTo32() {
        EditText e = field(new NameInputFilter(), "");
        e.append("wg0_a=b+c.d-e");
        assertEquals("wg0_a=b+c.d-e", e.getText().toString());
        // setText is filtered as well: the space, slash, hash and exclamation mark are dropped and
        // the other characters kept.
        e.setText("my tunnel/#1!");
        assertEquals("mytunnel1", e.getText().toString());
        // Forty characters are cut to the 32-character limit.
        e.setText(repeat('a', 40));
        assertEquals(32, e.length());
        // 30 characters leave room for only 2 more, so the appended "cdefg" is trimmed to "cd"
        // rather than refused whole.
        e.setText(repeat('b', 30));
        e.append("cdefg");
        assertEquals(repeat('b', 30) + "cd", e.getText().toString());
    }

    @Test
    public void keyFilterTakesBase64WithPaddingOnlyAtTheEnd() {
        // A generated public key in base64 is 44 characters, the last being one '=' of padding.
        String key = new KeyPair().getPublicKey().toBase64();
        EditText e = field(new KeyInputFilter(), "");
        e.setText(key);
        assertEquals(key, e.getText().toString());
        // Nothing may follow the padding, so the appended 'A' is refused and the key stays
        // unchanged.
        e.append("A");
        assertEquals(key, e.getText().toString());
        // '-' is not base64 and this '=' is not at the end, so both are dropped; '/' and '+' are
        // kept.
        e.setText("ab-c=d/+");
        assertEquals("abcd/+", e.getText().toString());
        // The 44th place may only hold padding, so an 'A' there is dropped, leaving the first 43
        // characters.
        e.setText(key.substring(0, 43) + "A");
        assertEquals(key.substring(0, 43), e.getText().toString());
    }

    @Test
    public void emailFilterTakesOnlyEditsThatLeaveAnAddress() {
        EditText e = field(new EmailInputFilter(), "");
        // Typing one character at a time means every partial prefix along the way has to pass the
        // filter.
        for (char c : "user.name+tag@mail.example.com".toCharArray()) e.append(String.valueOf(c));   // typed
        assertEquals("user.name+tag@mail.example.com", e.getText().toString());
        // A space would leave no valid address, so the whole " x" append is refused.
        e.append(" x");
        assertEquals("user.name+tag@mail.example.com", e.getText().toString());
        // The replacement text itself is filtered out, so the field ends up empty instead of
        // keeping the earlier address.
        e.setText("no space@mail.com");
        assertEquals("", e.getText().toString());
        // 312 + 6 = 318 characters; the append is trimmed to "ab", which puts the limit at 320.
        String near = repeat('a', 312) + "@b.com";
        e.setText(near);
        e.append("abcde");
        assertEquals(near + "ab", e.getText().toString());
    }
}
