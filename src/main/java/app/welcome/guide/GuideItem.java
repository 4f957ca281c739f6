/*
 * Holds one welcome-guide page (image, description and title) and builds the list of pages to
 * show. getGuideItems reads an info string from PackageConfig and tests it for the codes dp15
 * through dp20 in order. The first match picks one of six fixed page sets, and an empty string or
 * no match falls back to the first set. Each set holds two or three pages, and some reuse another
 * set's drawable.
 */
package app.welcome.guide;

import app.config.PackageConfig;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;

public class GuideItem {
    /**
     * Boxed, and unboxed when the banner binds the image.
     */
    public Integer imageResId;
    public String description;
    public String title;

    /**
     * The argument order is image, description, title, so every call below passes the description
     * before the title.
     */
    public GuideItem(Integer imageResId, String description, String title) {
        this.imageResId = imageResId;
        this.description = description;
        this.title = title;
    }

    public static List<GuideItem> getGuideItems() {
        List<GuideItem> guideItems = new ArrayList<>();

        PackageConfig packageConfig = PackageConfig.getInstance();

        String adrInfo = packageConfig.getAdrInfo();

        // When TextUtil reports the info string empty, the first set is used without checking any
        // code.
        if (!TextUtil.isEmpty(adrInfo)) {
            // Checks run from dp15 upward, so if hasDpCode reports both dp16 and dp18, the second
            // set wins.
            if (packageConfig.hasDpCode(adrInfo, "dp15")) {
                addFirstGuide(guideItems);
            } else if (packageConfig.hasDpCode(adrInfo, "dp16")) {
                addSecondGuide(guideItems);
            } else if (packageConfig.hasDpCode(adrInfo, "dp17")) {
                addThirdGuide(guideItems);
            } else if (packageConfig.hasDpCode(adrInfo, "dp18")) {
                addFourthGuide(guideItems);
            } else if (packageConfig.hasDpCode(adrInfo, "dp19")) {
                addFifthGuide(guideItems);
            } else if (packageConfig.hasDpCode(adrInfo, "dp20")) {
                addSixthGuide(guideItems);
            } else {
                addFirstGuide(guideItems);
            }
        } else {
            addFirstGuide(guideItems);
        }

        return guideItems;
    }

    /**
     * Each add method appends to the given list without clearing it, so calling two of them stacks
     * their pages.
     */
    public static void addFirstGuide(List<GuideItem> guideItems) {
        guideItems.add(new GuideItem(R.drawable.ad_guide_1_1, "Unlimited texts & calls to US, Canada with real numbers.", "Real 2nd Phone Number"));
        guideItems.add(new GuideItem(R.drawable.ad_guide_1_2, "Private line for business, work, dating, online selling.", "Separate Work & Life"));
    }

    public static void addSecondGuide(List<GuideItem> guideItems) {
        guideItems.add(new GuideItem(R.drawable.ad_guide_2_1, "Real number with unlimited calls and texts.", "Free Phone Number"));
        guideItems.add(new GuideItem(R.drawable.ad_guide_2_2, "Free text and calls to any number in US and Canada.", "Text Free & Call Free"));
    }

    public static void addThirdGuide(List<GuideItem> guideItems) {
        guideItems.add(new GuideItem(R.drawable.ad_guide_3_1, "Free virtual mobile numbers for verification code.", "Number for Verification"));
        guideItems.add(new GuideItem(R.drawable.ad_guide_3_2, "Burn and change numbers anytime.", "Disposable Phone Number"));
    }

    /**
     * The second page is the same drawable and text as the third set's second page.
     */
    public static void addFourthGuide(List<GuideItem> guideItems) {
        guideItems.add(new GuideItem(R.drawable.ad_guide_4_1, "Register a new social account with a disposable number.", "Fake Number for Social App"));
        guideItems.add(new GuideItem(R.drawable.ad_guide_3_2, "Burn and change numbers anytime.", "Disposable Phone Number"));
    }

    /**
     * Three pages; the middle one repeats the third set's disposable-number page.
     */
    public static void addFifthGuide(List<GuideItem> guideItems) {
        guideItems.add(new GuideItem(R.drawable.ad_guide_5_1, "End-to-end encrypted texts & calls.", "Create Your Private Number"));
        guideItems.add(new GuideItem(R.drawable.ad_guide_3_2, "Burn and change numbers anytime.", "Disposable Phone Number"));
        guideItems.add(new GuideItem(R.drawable.ad_guide_5_3, "Hide your real phone number.", "Protect Your Identity Online"));
    }

    /**
     * The second page reuses the fifth set's first drawable with different text.
     */
    public static void addSixthGuide(List<GuideItem> guideItems) {
        guideItems.add(new GuideItem(R.drawable.ad_guide_6_1, "Free SMS/MMS to US, Canada with real phone numbers.", "Unlimited Texting"));
        guideItems.add(new GuideItem(R.drawable.ad_guide_5_1, "End-to-end encrypt all private messages.", "Encrypted Messages"));
        guideItems.add(new GuideItem(R.drawable.ad_guide_6_3, "Replace the real push content with a custom fake push.", "Custom Fake Notification"));
    }
}
