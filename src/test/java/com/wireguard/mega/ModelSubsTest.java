/*
 * Tests how ModelSubs reads price, currency and plan length from a Google Play billing
 * ProductDetails offer, and how SubsActivity orders offers. offer() builds a real ProductDetails
 * from JSON through its private String constructor by reflection and wraps its first offer. Only
 * the base plan id and formatted price vary; the other JSON fields are fixed filler.
 */
package com.wireguard.mega;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.ProductDetails;
import com.wireguard.mega.activity.SubsActivity;
import com.wireguard.mega.model.ModelSubs;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelSubsTest {
    @Test
    public void priceCurrencyAndDaysComeFromThePlayOffer() throws Exception {
        Phone.reset();
        // The currency is the leading symbol, the price the number after it, and the days come
        // from the digits in the plan id.
        ModelSubs euro = offer("90days", "€13.99");
        assertEquals("€", euro.getCurrency());
        assertEquals(13.99, euro.getPrice(), 0);
        assertEquals(90, euro.getDays());
        // Digits written in another script still read as 4.79.
        ModelSubs persian = offer("30days", "$۴.۷۹");
        assertEquals("$", persian.getCurrency());
        assertEquals(4.79, persian.getPrice(), 0);
        assertEquals(30, persian.getDays());
        assertEquals(5.49, offer("monthly", "US$5.49").getPrice(), 0); // a plan id without days: the price alone
    }

    @Test
    public void offersAreSortedByPlanDaysUnnumberedFirst() {
        Phone.reset();
        List<ModelSubs> offers = new ArrayList<>();
        for (String id : new String[]{"90days", "monthly", "30days"}) {
            ModelSubs m = new ModelSubs();
            m.setBasepId(id);
            offers.add(m);
        }
        // The activity is only built, not set up, since just the sort is needed; it reorders the
        // list in place.
        Robolectric.buildActivity(SubsActivity.class).get().sortModelSubsList$app(offers);
        List<String> ids = new ArrayList<>();
        offers.forEach(m -> ids.add(m.getBasepId()));
        // The plan without a number of days sorts first, then 30 before 90.
        assertEquals(List.of("monthly", "30days", "90days"), ids);
    }

    /** One offer as Play describes it (the billing library reads this JSON into ProductDetails). */
    private static ModelSubs offer(String basePlanId, String formattedPrice) throws Exception {
        // Written with single quotes for readability and turned into double quotes before parsing.
        String json = "{'productId':'mf_rd_subscription_2u_monthly','type':'subs','title':'t','name':'n','description':'d',"
                + "'subscriptionOfferDetails':[{'basePlanId':'" + basePlanId + "','offerIdToken':'o','offerTags':[],'pricingPhases':"
                + "[{'formattedPrice':'" + formattedPrice + "','priceAmountMicros':1,'priceCurrencyCode':'EUR','billingPeriod':'P1M',"
                + "'billingCycleCount':0,'recurrenceMode':1}]}]}";
        // The constructor taking JSON is not public, so reflection opens it.
        Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        ProductDetails pd = c.newInstance(json.replace('\'', '"'));
        return new ModelSubs(pd, pd.getSubscriptionOfferDetails().get(0), 0);
    }
}
