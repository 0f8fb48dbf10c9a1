/*
 * Robolectric tests of the rating screen for a visitor the host let in. open builds a fresh
 * driver, registers one host, rings a visit for it and marks the visit allowed. It then opens
 * RatingActivity with the visitor's extras. The host mobile passed in decides whether the server
 * knows the host, and the tests read the server's recorded rating and rate.php requests.
 */
package wyse.cis.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    /**
     * Assigned by open, which every test must call first.
     */
    private AppDriver driver;
    private StandInServer.Visit visit;

    /** RatingActivity as VisitorDetails' RATE opens it, for a visitor the host let in. */
    private RatingActivity open(String hostMobile) throws Exception {
        driver = new AppDriver();
        driver.server.addHost("9876543210", "Asha Rao", "Acme", "1234");
        visit = driver.server.ring("9876543210", "Ravi", "Courier Co", "9000000001", "Parcel");
        // The visit is marked allow before the screen opens.
        visit.state = "allow";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RatingActivity.class)
                .putExtra("name", "Ravi").putExtra("face", visit.vk).putExtra("vk", visit.vk)
                .putExtra("mobile", "9000000001").putExtra("hmobile", hostMobile);
        return (RatingActivity) driver.open(intent);
    }

    @Test
    public void rateSendsTheRatingAndThanksTheHost() throws Exception {
        RatingActivity rating = open("9876543210");
        assertEquals("Ravi", ((TextView) rating.findViewById(R.id.caller_location)).getText().toString());
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(3.5f);
        rating.findViewById(R.id.ratebtn).performClick();
        assertTrue(driver.waitFor(() -> "Thank you, your rating applied.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(rating.isFinishing());
        // The server records the rating as the string 3.5, and exactly one rate.php request was
        // sent.
        assertEquals("3.5", driver.server.rating("9000000001"));
        assertTrue(driver.server.requestsTo("rate.php").size() == 1);
    }

    @Test
    public void theBarLabelsItsValueAndARefusedRatingKeepsTheScreen() throws Exception {
        RatingActivity rating = open("1111111111");
        RatingBar bar = rating.findViewById(R.id.ratingBar);
        TextView review = rating.findViewById(R.id.reviewtext);
        String[] labels = new String[11];
        // half runs from 1 to 10, so the bar steps from 0.5 to 5.0, and labels[half] keeps the
        // label for half/2 stars. For example, labels[2] is for 1.0 and labels[7] is for 3.5.
        for (int half = 1; half <= 10; half++) {
            bar.setRating(half / 2f);
            labels[half] = review.getText().toString();
        }
        assertEquals("had bad experiance", labels[2]);
        assertEquals("Not that good", labels[3]);
        assertEquals("Okay", labels[5]);
        assertEquals("Good", labels[7]);
        assertEquals("Excellent", labels[9]);

        // The server knows no such host: the error shows and the host stays on the screen.
        rating.findViewById(R.id.ratebtn).performClick();
        assertTrue(driver.waitFor(() -> "Error applying rating to visitor".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(rating.isFinishing());
        // The refused rating leaves the server's value at 0.
        assertEquals("0", driver.server.rating("9000000001"));
    }
}
