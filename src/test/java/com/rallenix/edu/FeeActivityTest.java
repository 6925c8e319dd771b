/*
 * Exercises a student's fee screen end to end: a parent signs in, taps the fee card and reads,
 * pays or opens receipts for fee stages. The setup seeds one fee structure of two stages and two
 * payments that clear only the first. Helpers link the parent's account to a center, open the fee
 * screen and read rows and amounts from its list. Online payment is checked both for a center
 * where it is refused and for a copy of the data under NOORUL, where it goes ahead.
 */
package com.rallenix.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.rallenix.edu.activity.FeeActivity;
import com.rallenix.edu.activity.ProcessPayment;
import com.rallenix.edu.activity.UserDashboardActivity;
import com.rallenix.edu.activity.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The student's fees from the dashboard's fee card: statement, paying, receipt. */
public class FeeActivityTest extends AppTest {

    /**
     * Term 1 costs 1000 and Term 2 costs 800; both payments, 600 and 400, are recorded against t1,
     * so Term 1 reaches 0 and Term 2 stays wholly unpaid.
     */
    @Before
    public void fees() throws Exception {
        put(C + "course/details/c1/fee", "\"f1\"");
        put(C + "feeStructure/f1/stages", "{\"t1\":{\"name\":\"Term 1\",\"dueDate\":0,\"particulars\":{\"Tuition\":1000}},"
                + "\"t2\":{\"name\":\"Term 2\",\"dueDate\":0,\"particulars\":{\"Tuition\":800}}}");
        put(C + "student/profile/s1/father", "{\"name\":\"Ravi Rao\"}");
        put(C + "transaction/byStudent/s1", "{\"x1\":" + payment("R1", 600) + ",\"x2\":" + payment("R2", 400) + "}");
        put(C + "transaction/byStage/s1/t1", "{\"x1\":{\"amountPaid\":600,\"discount\":0,\"fine\":0,\"date\":1000},"
                + "\"x2\":{\"amountPaid\":400,\"discount\":0,\"fine\":0,\"date\":2000}}");
    }

    /**
     * Builds one byStudent payment; each paid amount goes entirely to Tuition of t1, and every
     * payment shares the date 1000.
     */
    private static String payment(String receipt, int amount) {
        return "{\"amountPaid\":" + amount + ",\"date\":1000,\"receiptNo\":\"" + receipt + "\",\"paymentMode\":\"Cash\","
                + "\"comments\":\"\",\"paymentStages\":{\"t1\":\"Term 1\"},\"particulars\":{\"Tuition\":" + amount + "}}";
    }

    /**
     * The center code written under the account decides which center's data the fee screen reads.
     */
    private FeeActivity fees(String center) throws Exception {
        String email = "parent@x.example";
        put("user/" + account(email) + "/students/s1", "\"" + center + "\"");
        UserDashboardActivity home = signIn(email, UserDashboardActivity.class);
        click(home, R.id.cardViewFee);
        return follow(home, FeeActivity.class);
    }

    /**
     * Lays the list out and returns the bound row for one stage; position 0 is Term 1 and position
     * 1 is Term 2.
     */
    private static View stage(FeeActivity fee, int position) {
        return row((RecyclerView) fee.findViewById(R.id.recyclerView), position);
    }

    private static String amount(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void statementShowsStagesAndEachPaymentsOwnAmount() throws Exception {
        FeeActivity fee = fees("DEMO");
        View paid = stage(fee, 0);
        // 1000 due minus 600 and 400 leaves 0, so the row shows PAID with the stage total.
        assertEquals("PAID 1000", amount(paid, R.id.textViewAmount));
        assertEquals("1000 INR\n-600 INR\n-400 INR", amount(paid, R.id.textViewAmounts));
        // No payment targets t2, so all 800 remain.
        assertEquals("PENDING 800", amount(stage(fee, 1), R.id.textViewAmount));
        // online payment is open to center NOORUL only
        stage(fee, 1).findViewById(R.id.cardViewParent).performClick();
        click(fee, R.id.buttonPayNow);
        // The refusal comes before anything is written, so no initiated transaction exists
        // afterwards.
        assertEquals("online payment unavailable for this institute", ShadowToast.getTextOfLatestToast());
        assertNull(get(C + "transaction/initiated"));
    }

    @Test
    public void receiptOfAPaidStageOpensInTheWebView() throws Exception {
        // Copies all of DEMO's data under NOORUL so the same student and payments exist at a
        // center that allows online payment.
        FirebaseDatabase.getInstance().getReference().child("center/NOORUL").setValue(get("center/DEMO"));
        FeeActivity fee = fees("NOORUL");
        stage(fee, 0).findViewById(R.id.imageButtonReceipt).performClick();
        WebViewActivity web = follow(fee, WebViewActivity.class);
        String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        // The receipt URL carries 400, the amount of payment x2, not the 1000 stage total.
        assertTrue(url, url.startsWith("https://receipts.example/admin/receipt/NOORUL.html?amountPaid%3D400%26name%3DAsha%20Rao"));
        // the stage names paid for end without a separator
        assertTrue(url, url.contains("paymentFor%3DTerm%201%26"));
    }

    /**
     * 15% of 795 is 119.25 and of 5 is 0.75, which sum to 120, so 800 - 120 = 680; dropping each
     * particular's fraction would give 119 and show 681.
     */
    @Test
    public void aPercentDiscountCountsEachParticularsFraction() throws Exception {
        put(C + "feeStructure/f1/stages/t2/particulars", "{\"Tuition\":795,\"Lab\":5}");
        put(C + "discountStudents/s1", "\"d1\"");
        put(C + "discountCategory/d1", "{\"name\":\"Sibling\",\"on\":\"PARTICULAR\",\"type\":\"PERCENT\","
                + "\"particulars\":{\"Tuition\":15,\"Lab\":15}}");
        View pending = stage(fees("DEMO"), 1);
        assertEquals("PENDING 680", amount(pending, R.id.textViewAmount));
        assertTrue(amount(pending, R.id.textViewAmounts), amount(pending, R.id.textViewAmounts).contains("-120 INR"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void payingSelectedStagesInitiatesATransactionAndOpensTheGateway() throws Exception {
        // Online payment needs the NOORUL center, so DEMO's data is copied there first.
        FirebaseDatabase.getInstance().getReference().child("center/NOORUL").setValue(get("center/DEMO"));
        FeeActivity fee = fees("NOORUL");
        // Selects the pending Term 2 row as the stage to pay.
        stage(fee, 1).findViewById(R.id.cardViewParent).performClick();
        // The first confirm dialog is cancelled and the button pressed again, so the check below
        // also shows that cancelling started nothing.
        click(fee, R.id.buttonPayNow);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        click(fee, R.id.buttonPayNow);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent gateway = nextIntent(fee);
        assertEquals(ProcessPayment.class.getName(), gateway.getComponent().getClassName());
        // The key extra is the generated transaction id, which also appears as the reference
        // number in the gateway URL.
        String tx = gateway.getStringExtra("key");
        // otpCode carries the amount due, the 800 of Term 2.
        assertEquals("800", gateway.getStringExtra("otpCode"));
        assertEquals("https://payments.example/pay.php?referenceno=" + tx + "&amount=800", gateway.getStringExtra("URL"));
        String uid = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The initiated record sits under the signed-in uid and the transaction id, with the
        // totals in byAll.
        Map<String, Object> byAll = (Map<String, Object>) get("center/NOORUL/transaction/initiated/" + uid + "/" + tx + "/byAll");
        assertEquals(800L, ((Number) byAll.get("amountPaid")).longValue());
        assertEquals("s1", byAll.get("forStudent"));
        assertEquals(800L, ((Number) ((Map<String, Object>) byAll.get("particulars")).get("Tuition")).longValue());
        // Starting a payment writes only the initiated record, so the stage still shows as
        // pending.
        assertEquals("PENDING 800", amount(stage(fee, 1), R.id.textViewAmount));
    }
}
