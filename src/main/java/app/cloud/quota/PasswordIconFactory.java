/*
 * Builds the table that maps password entry categories to icon name strings. Ids run from 0 to 77
 * without gaps, and each is added once. Some names are shared: ids 23 and 39 map to the same name,
 * and so do ids 3 and 41. Id 0 maps to an empty name rather than an icon. A lookup elsewhere
 * matches only if its key is exactly one of the strings written here.
 */
package app.cloud.quota;

import android.content.Context;

import j.a.a.g.model.IdNameRegistry;

public class PasswordIconFactory {
    /**
     * Builds a new registry on each call. Unlike the contact label tables, it sets no heading in
     * current.
     */
    public static IdNameRegistry buildPasswordIcons(Context context) {
        IdNameRegistry icons = new IdNameRegistry();
        // Id 0 is the only entry whose name is empty.
        icons.add(0, "");
        icons.add(1, "password_icon_baidu");
        icons.add(2, "password_icon_souhu");
        icons.add(3, "password_icon_wangyi");
        icons.add(4, "password_icon_sina");
        icons.add(5, "password_icon_tianya");
        icons.add(6, "password_icon_renren");
        icons.add(7, "password_iocn_youku");
        icons.add(8, "password_iocn_aiqiyi");
        icons.add(9, "password_icon_taobao");
        icons.add(10, "password_icon_jingdong");
        icons.add(11, "password_icon_yixun");
        icons.add(12, "password_icon_suning");
        icons.add(13, "password_icon_meituan");
        icons.add(14, "password_icon_12306");
        icons.add(15, "passwrod_icon_xiecheng");
        icons.add(16, "password_icon_yilong");
        icons.add(17, "password_icon_qunaer");
        icons.add(18, "password_icon_dazhong");
        icons.add(19, "password_icon_zidingyi");
        icons.add(20, "password_icon_facebook");
        icons.add(21, "password_icon_twitter");
        icons.add(22, "password_icon_google");
        icons.add(23, "password_icon_yahoo");
        icons.add(24, "password_icon_linkedin");
        icons.add(25, "password_icon_pinterest");
        icons.add(26, "password_icon_netflix");
        icons.add(27, "password_icon_youtube");
        icons.add(28, "password_icon_instagram");
        icons.add(29, "password_icon_flickr");
        icons.add(30, "password_icon_amazon");
        icons.add(31, "password_icon_ebay");
        icons.add(32, "password_icon_groupon");
        icons.add(33, "password_icon_craigslist");
        icons.add(34, "password_icon_priceline");
        icons.add(35, "password_icon_expedia");
        icons.add(36, "password_icon_yelp");
        icons.add(37, "password_icon_gmail");
        icons.add(38, "password_icon_hotmail");
        // Uses the same name as id 23, so both ids resolve to one icon.
        icons.add(39, "password_icon_yahoo");
        icons.add(40, "password_icon_qqmail");
        // Uses the name already given to id 3.
        icons.add(41, "password_icon_wangyi");
        icons.add(42, "password_icon_ypuxiang_corporate");
        icons.add(43, "password_icon_ypuxiang_custom");
        icons.add(44, "password_icon_credit");
        icons.add(45, "password_icon_debit");
        icons.add(46, "password_icon_bankaccount");
        icons.add(47, "password_icon_securities");
        icons.add(48, "password_icon_paypal");
        icons.add(49, "password_icon_alipay");
        icons.add(50, "password_icon_reward");
        icons.add(51, "password_icon_qianbaocustom");
        icons.add(52, "password_icon_whatsapp");
        icons.add(53, "password_icon_line");
        icons.add(54, "password_icon_skype");
        icons.add(55, "password_icon_itunes");
        icons.add(56, "password_icon_dropbox");
        icons.add(57, "password_icon_computer");
        icons.add(58, "password_icon_server");
        icons.add(59, "password_icon_internet");
        icons.add(60, "password_icon_wireless");
        icons.add(61, "password_icon_game");
        icons.add(62, "password_icon_zhanghaocustom");
        icons.add(63, "password_icon_qq");
        icons.add(64, "password_icon_weixing");

        // The sequence continues from 65 to 77 with the same numbering, so id and position stay in
        // step.
        icons.add(65, "password_icon_id");
        icons.add(66, "password_icon_driver_license");
        icons.add(67, "password_icon_passport");
        icons.add(68, "password_icon_social");
        icons.add(69, "password_icon_greencard");
        icons.add(70, "password_icon_insurance");
        icons.add(71, "password_icon_membership");
        icons.add(72, "password_icon_zhengjiancustom");
        icons.add(73, "password_icon_qitacustom");
        icons.add(74, "password_icon_safety");
        icons.add(75, "password_icon_calling");
        icons.add(76, "password_icon_software");
        // Id 77 is the highest id added.
        icons.add(77, "password_icon_126");
        return icons;
    }
}
