/*
 * Gson fills this class and its nested types from a premium-status JSON reply. The top level holds
 * the success flag, the server time zone, grant and expiry strings, and the names of locked and
 * unlocked tabs. It also points to a nested Config (with its Payment and a list of Plan), the
 * current Offer and the Referral numbers. No type here has setters, so every value comes from
 * parsing and is only read back. A key missing from the JSON leaves an object field null and a
 * primitive at 0 or false, so callers must handle null configs, lists and strings.
 */
package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Premium entitlement status, with the current offer, config and referral numbers.
 */
@SuppressWarnings("unused")
public class PremiumStatusResponse {

    /**
     * A promotion shown to the user; ends_at is kept as the raw string sent, and nothing here
     * parses it into a date.
     */
    public static class Offer {
        @SerializedName("id")
        private int id;
        @SerializedName("title")
        private String title;
        @SerializedName("message")
        private String message;
        @SerializedName("label")
        private String label;
        @SerializedName("ends_at")
        private String endsAt;
        /**
         * False both when the server sends false and when the key is absent, so the two cases
         * can't be told apart here.
         */
        @SerializedName("personal")
        private boolean personal;

        public int getId() { return id; }
        public String getTitle() { return title; }
        public String getMessage() { return message; }
        public String getLabel() { return label; }
        public String getEndsAt() { return endsAt; }
        public boolean isPersonal() { return personal; }
    }

    /**
     * One subscription tier. Prices are plain display strings.
     */
    public static class Plan {
        @SerializedName("name")
        private String name;
        @SerializedName("days")
        private int days;
        @SerializedName("price")
        private String price;
        /**
         * Left at 0 when the plan carries no offer_id key; hasOffer does not look at this value.
         */
        @SerializedName("offer_id")
        private int offerId;
        @SerializedName("offer_price")
        private String offerPrice;
        @SerializedName("offer_label")
        private String offerLabel;
        @SerializedName("offer_ends_at")
        private String offerEndsAt;

        public String getName() { return name; }
        public int getDays() { return days; }
        public String getPrice() { return price; }
        public int getOfferId() { return offerId; }
        public String getOfferPrice() { return offerPrice; }
        public String getOfferLabel() { return offerLabel; }
        public String getOfferEndsAt() { return offerEndsAt; }
        /**
         * Only offerPrice decides this; offerId and offerLabel are not checked. With offer_id 5
         * but offer_price "" the result is false, and with offer_price "3.99" and no offer_id it
         * is true.
         */
        public boolean hasOffer() { return offerPrice != null && !offerPrice.isEmpty(); }
    }

    /**
     * The referral program's numbers — the share code, what was earned,
     * who came in.
     */
    public static class Referral {
        @SerializedName("code")
        private String code;
        @SerializedName("rewards")
        private int rewards;
        /**
         * Whole number; a fractional value in the JSON would not fit this int field.
         */
        @SerializedName("reward_percent")
        private int rewardPercent;
        @SerializedName("invited")
        private int invited;
        @SerializedName("subscribed")
        private int subscribed;
        /**
         * Read through canEnterCode(), which has no "is" or "get" prefix unlike the other boolean
         * getters.
         */
        @SerializedName("can_enter_code")
        private boolean canEnterCode;

        public String getCode() { return code; }
        public int getRewards() { return rewards; }
        public int getRewardPercent() { return rewardPercent; }
        public int getInvited() { return invited; }
        public int getSubscribed() { return subscribed; }
        public boolean canEnterCode() { return canEnterCode; }
    }

    /**
     * Settings that go with the status; plans stays null when the key is missing, so getPlans()
     * can return null rather than an empty list.
     */
    public static class Config {
        @SerializedName("whatsapp")
        private String whatsapp;
        @SerializedName("payment")
        private Payment payment;
        /**
         * 0 when absent, the same as an explicit zero.
         */
        @SerializedName("reminder_days")
        private int reminderDays;
        @SerializedName("trial_available")
        private boolean trialAvailable;
        @SerializedName("trial_days")
        private int trialDays;
        @SerializedName("subscribe_enabled")
        private boolean subscribeEnabled;
        @SerializedName("plans")
        private List<Plan> plans;

        public String getWhatsapp() { return whatsapp; }
        public Payment getPayment() { return payment; }
        public int getReminderDays() { return reminderDays; }
        public boolean isTrialAvailable() { return trialAvailable; }
        public int getTrialDays() { return trialDays; }
        public boolean isSubscribeEnabled() { return subscribeEnabled; }
        public List<Plan> getPlans() { return plans; }
    }

    /**
     * How payment is made, as two display strings with no structure beyond them.
     */
    public static class Payment {
        @SerializedName("method")
        private String method;
        @SerializedName("note")
        private String note;

        public String getMethod() { return method; }
        public String getNote() { return note; }
    }

    /**
     * A premium request as recorded by premium_request.php: the kind, plan and price sent, and
     * its review status.
     */
    public static class Request {
        /**
         * The request fields are all strings apart from this id, so status values are compared as
         * text by whoever reads them.
         */
        @SerializedName("id")
        private int id;
        @SerializedName("kind")
        private String kind;
        @SerializedName("plan")
        private String plan;
        @SerializedName("price")
        private String price;
        @SerializedName("status")
        private String status;

        public int getId() { return id; }
        public String getKind() { return kind; }
        public String getPlan() { return plan; }
        public String getPrice() { return price; }
        public String getStatus() { return status; }
    }

    /**
     * False when the key is missing, as well as when the server reports false.
     */
    @SerializedName("success")
    private boolean success;
    @SerializedName("server_tz")
    private String serverTz;
    /**
     * Kept as the raw strings sent; nothing here combines them with serverTz or parses them.
     */
    @SerializedName("granted_at")
    private String grantedAt;
    /**
     * Tab names as plain strings; null when the key is absent, which differs from an empty list.
     */
    @SerializedName("locked_tabs")
    private List<String> lockedTabs;
    @SerializedName("unlocked_tabs")
    private List<String> unlockedTabs;
    @SerializedName("expires_at")
    private String expiresAt;
    @SerializedName("config")
    private Config config;
    @SerializedName("offer")
    private Offer offer;
    @SerializedName("referral")
    private Referral referral;

    public boolean isSuccess() { return success; }
    public String getServerTz() { return serverTz; }
    public String getGrantedAt() { return grantedAt; }
    public List<String> getLockedTabs() { return lockedTabs; }
    public List<String> getUnlockedTabs() { return unlockedTabs; }
    public String getExpiresAt() { return expiresAt; }
    public Config getConfig() { return config; }
    public Offer getOffer() { return offer; }
    public Referral getReferral() { return referral; }
}
