/*
 * Turns one Play Billing subscription offer into a display row. The constructor copies the ids,
 * the first offer tag, the token and the first pricing phase out of a ProductDetails and
 * SubscriptionOfferDetails pair. makeDescription then parses the formatted price and base plan id
 * into currency, price and days, with persianToWesternNumbers and extractPrice as helpers. The
 * no-arg constructor with setters, as testObject uses, skips that parse.
 */
package com.wireguard.mega.model;

import com.android.billingclient.api.ProductDetails;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModelSubs {


    /**
     * These defaults remain whenever makeDescription does not run or its regex misses; the
     * fallback path replaces only price.
     */
    private String currency = "€"; // currency symbol
    private double price = 0.99; // price
    private int days = 31; // subscription duration


    private int id;
    private boolean selected;


    private String subsId;
    private String subsName;
    private String subsTitle;
    private String subsDesc;
    private String subsOthers;

    private String offerId; // Offer Id
    private String offerTag; // first offer tag
    private String offerToken;
    private String basepId;
    private String basepPrice; // pricingPhase
    private String basepPeriod; // pricingPhase ie. P3M


    ProductDetails pd; // pair with offerDetails
    ProductDetails.SubscriptionOfferDetails offerDetails; // pair with pd

    /**
     * Both arguments must be non-null, since each is dereferenced at once. basepPrice and basepId
     * must be set before makeDescription reads them.
     */
    public ModelSubs(ProductDetails pd, ProductDetails.SubscriptionOfferDetails offerDetails, int id) {
        this.pd = pd;
        this.offerDetails = offerDetails;

        // Only the row built with id 0 starts selected, so in ids 0, 1, 2 the first is
        // preselected.
        this.selected = id == 0;
        this.id = id;

        this.subsId = pd.getProductId();
        this.subsName = pd.getName();
        this.subsTitle = pd.getTitle();
        this.subsOthers = "";

        this.offerId = offerDetails.getOfferId();
        // Takes only the first tag; an offer with no tags gets "" rather than null.
        this.offerTag = !offerDetails.getOfferTags().isEmpty() ? offerDetails.getOfferTags().get(0) : "";
        this.offerToken = offerDetails.getOfferToken();
        this.basepId = offerDetails.getBasePlanId();

        // pricing phase
        if (!offerDetails.getPricingPhases().getPricingPhaseList().isEmpty()) {
            // Only the first phase is read. With an empty list, basepPrice stays null, the regex
            // cannot match "null / 30days", and extractPrice(null) sets price to 0.0.
            ProductDetails.PricingPhase pp = offerDetails.getPricingPhases().getPricingPhaseList().get(0);
            this.basepPrice = pp.getFormattedPrice();
            this.basepPeriod = pp.getBillingPeriod();
        }

        // This call also sets currency, price and days as a side effect. The returned text is always the
        // same fixed string.
        this.subsDesc = makeDescription(this.basepPrice, this.basepId);
    }


    public ModelSubs() {
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    /**
     * extract currency and price, support english and Persian numbers
     *
     * @param basePrice pricingPhase.formattedPrice
     * @param basePlanId base plan id, ie. 30days
     * @return subsDesc text string
     */
    private String makeDescription(String basePrice, String basePlanId) {
        try {
            String astring = String.format("%s / %s", basePrice, basePlanId); //ie. €4.79 / 30days

            // Group 1 is a run of non-digit, non-space characters, group 2 digits (ASCII or
            // Persian) with an optional dot, and group 3 ASCII digits before "days". A plan id
            // such as "monthly" never matches. Tracing "€4.79 / 30days" gives "€", "4.79" and
            // "30".
            String regex = "([^\\d\\s۰-۹]+)([\\d۰-۹]+\\.?[\\d۰-۹]*) / (\\d+)days"; // Persian support
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(astring);

            // Group 1 is greedy over non-space characters, so "US$4.79 / 30days" yields the
            // currency "US$".
            if (matcher.find()) {
                // Found price and duration and currency
                this.currency = matcher.group(1);
                // parseInt throws on a day count beyond Integer.MAX_VALUE; the catch then leaves
                // currency updated but days and price unchanged.
                this.days = Integer.parseInt(matcher.group(3));
                String priceStr = matcher.group(2);

                //convert Persian numbers to English
                priceStr = persianToWesternNumbers(priceStr);

                // After the conversion above, "۴.۷۹" has become "4.79" and parses to 4.79.
                this.price = Double.parseDouble(priceStr);
            } else {
                //else just try get a price
                this.price = extractPrice(basePrice);
            }
        } catch (Exception e) {
            // The exception is only logged. Fields assigned before the throw keep their new
            // values, and the fixed text is still returned.
            e.printStackTrace();
        }
        return "unlimited data and speed";
    }

    /**
     * Maps the Persian digits U+06F0 to U+06F9 onto '0' to '9' by subtracting the distance between
     * the two zero characters. Every other character, including the dot, is copied unchanged; for
     * example, '۷' becomes '7'.
     */
    private static String persianToWesternNumbers(String persianStr) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < persianStr.length(); i++) {
            char c = persianStr.charAt(i);
            if (c >= '۰' && c <= '۹') {
                // Convert Persian digit to English digit
                c -= '۰' - '0';
                result.append(c);
            } else {
                // Append non-digit characters as is
                result.append(c);
            }
        }
        return result.toString();
    }

    private int extractDays(String inputTime) {
        if (inputTime != null && !inputTime.isEmpty()) {
            // Remove non-numeric characters (except numbers)
            String timeString = inputTime.replaceAll("\\D+", "");
            return Integer.parseInt(timeString);
        } else {
            // Return default value
            return 0;
        }
    }

    /**
     * Deletes every character that is not an ASCII digit or a dot, so "€13.99" becomes 13.99.
     * Null, empty, digit-free or multi-dot results such as "1.2.3" fall through to 0.0.
     */
    private double extractPrice(String inputPrice) {
        if (inputPrice != null && !inputPrice.isEmpty()) {
            // Remove non-numeric characters (except for the decimal point)
            String priceString = inputPrice.replaceAll("[^\\d.]+", "");
            try {
                return Double.parseDouble(priceString);
            } catch (NumberFormatException ignored) {
            }
        }
        // Return a default value if the input string is empty or null
        return 0.0;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getSubsId() {
        return subsId;
    }

    public void setSubsId(String subsId) {
        this.subsId = subsId;
    }

    public String getSubsName() {
        return subsName;
    }

    public void setSubsName(String subsName) {
        this.subsName = subsName;
    }

    public String getSubsTitle() {
        return subsTitle;
    }

    public void setSubsTitle(String subsTitle) {
        this.subsTitle = subsTitle;
    }

    public String getSubsDesc() {
        return subsDesc;
    }

    public void setSubsDesc(String subsDesc) {
        this.subsDesc = subsDesc;
    }

    public String getSubsOthers() {
        return subsOthers;
    }

    public void setSubsOthers(String subsOthers) {
        this.subsOthers = subsOthers;
    }

    public String getOfferId() {
        return offerId;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public String getOfferTag() {
        return offerTag;
    }

    public void setOfferTag(String offerTag) {
        this.offerTag = offerTag;
    }

    public String getOfferToken() {
        return offerToken;
    }

    public void setOfferToken(String offerToken) {
        this.offerToken = offerToken;
    }

    public String getBasepId() {
        return basepId;
    }

    public void setBasepId(String basepId) {
        this.basepId = basepId;
    }

    public String getBasepPrice() {
        return basepPrice;
    }

    public void setBasepPrice(String basepPrice) {
        this.basepPrice = basepPrice;
    }

    public String getBasepPeriod() {
        return basepPeriod;
    }

    public void setBasepPeriod(String basepPeriod) {
        this.basepPeriod = basepPeriod;
    }

    public ProductDetails getPd() {
        return pd;
    }

    public void setPd(ProductDetails pd) {
        this.pd = pd;
    }

    public ProductDetails.SubscriptionOfferDetails getOfferDetails() {
        return offerDetails;
    }

    public void setOfferDetails(ProductDetails.SubscriptionOfferDetails offerDetails) {
        this.offerDetails = offerDetails;
    }


    /**
     * Builds a sample row without ProductDetails. Index 0 gives the selected one-month €4.79 plan;
     * any other index gives the three-month €13.99 plan. makeDescription never runs, so subsDesc
     * stays null and price stays 0.99.
     */
    public static ModelSubs testObject(int aCount) {
        ModelSubs modelSubs = new ModelSubs();
        modelSubs.setId(aCount);
        modelSubs.setSelected(aCount == 0);

        modelSubs.setSubsId("mf_rd_subscription_2u_monthly"); // id
        modelSubs.setSubsName("Subs for RedDragon, auto-renewal"); // name
        modelSubs.setSubsTitle("Subs for RedDragon, auto-renewal"); // title
        modelSubs.setSubsOthers(""); //others

        // This is the four-letter text, not a null reference.
        modelSubs.setOfferId("null");
        if (aCount == 0) {
            modelSubs.setOfferTag("one-month");
            modelSubs.setBasepId("30days");
            modelSubs.setBasepPrice("€4.79");
            modelSubs.setBasepPeriod("P1M");
        } else {
            modelSubs.setOfferTag("two-month");
            modelSubs.setBasepId("90days");
            modelSubs.setBasepPrice("€13.99");
            modelSubs.setBasepPeriod("P3M");
        }

        return modelSubs;
    }

    @Override
    public String toString() {
        return "ModelSubs{" +
                "id=" + id +
                ", selected=" + selected +
                ", subsId='" + subsId + '\'' +
                ", subsName='" + subsName + '\'' +
                ", subsTitle='" + subsTitle + '\'' +
                ", subsDesc='" + subsDesc + '\'' +
                ", subsOthers='" + subsOthers + '\'' +
                ", offerId='" + offerId + '\'' +
                ", offerTag=" + offerTag +
                ", basepId='" + basepId + '\'' +
                ", basepPrice='" + basepPrice + '\'' +
                ", basepPeriod='" + basepPeriod + '\'' +
                '}';
    }
}
