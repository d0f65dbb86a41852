/*
 * Connects the in-app billing layer to the Cocos JavaScript game code. A lazily created singleton
 * sets up BillingHelper and VerifyPurchaseUtil with itself as the listener for setup, product
 * query, purchase query, consume, history and verification events. It passes results back as
 * window.PayUtils calls, built as JS strings and run on the GL thread. Static entry points called
 * from JS store a request mode in getType and, for purchases, the current SKU. The async callbacks
 * later read that shared state to choose what to consume. init or setActivity supplies the
 * Activity that initSDK and payProduct hand to the billing layer, so it is set before them.
 */
package org.cocos2dx.javascript.pay;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import iap.core.BillingHelper;
import iap.core.ProductInfo;
import iap.core.PurchaseOrder;
import iap.core.VerifyPurchaseUtil;

import org.cocos2dx.javascript.util.DataMng;
import org.cocos2dx.javascript.util.UtilManager;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * A single object implements all of these listener interfaces, so every BillingHelper and
 * VerifyPurchaseUtil callback lands on the one instance and reads the same fields.
 */
public class PurchaseMng implements
        BillingHelper.OnConsumeListener,
        VerifyPurchaseUtil.OnVerifyListener,
        BillingHelper.OnQueryFinishedListener,
        BillingHelper.OnSetupListener,
        BillingHelper.OnQueryUnConsumeListener,
        BillingHelper.OnPurchaseHistoryListener,
        BillingHelper.OnQueryPurchasesListener {

    /**
     * Created on the first getInstance call and reused by every static entry point after that.
     */
    private static PurchaseMng instance;

    /**
     * Request modes stored in getType. STORE, set by payProduct, keeps
     * onQueryPurchasesAsyncCallback out of its consume-everything path.
     */
    public static String GET_TYPE_STORE = "STORE";
    public static String GET_TYPE_START = "START";
    public static String GET_TYPE_MAIN = "MAIN";

    // 转义后再拼入 JS 字符串字面量
    private static String escapeJs(String param) {
        // A null param returns null, which String.format then writes as the text null inside the
        // JS quotes.
        if (param == null) {
            return null;
        }
        // Backslashes are escaped first so the backslashes added by later replacements are not
        // doubled again; for example a"b becomes a\"b. U+2028 and U+2029 are escaped because older
        // JavaScript engines treat them as line terminators inside string literals.
        return param.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * Tells JS that a SKU was consumed. Before scheduling the call, it also stores userType as "2"
     * in DataMng.
     */
    public static void callOrderConsumeFunc(final String param) {
        final String str = String.format("window.PayUtils.callOrderConsumeFunc(\"%s\");", escapeJs(param));
        try {
            // A failure to store the value is only logged and does not stop the JS callback below.
            DataMng.getInstance().setData("userType", "2");
        } catch (Exception e) {
            Log.e("sku:", e.getMessage());
        }

        // The script runs on the GL thread, where the Cocos JS engine runs. Exceptions are caught
        // and logged so a failing script does not reach that thread's loop.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(str);
                } catch (Exception e) {
                    Log.e("sku:", e.getMessage());
                }
            }
        });
    }

    /**
     * General purchase status channel. Callers pass "sku-code-detail", where the codes used in
     * this class are 1 pending, 2 canceled, 3 success, 6 already owned and 8 error.
     */
    public static void callPayUpdStatusFunc(final String param) {
        final String str = String.format("window.PayUtils.callPayUpdStatusFunc(\"%s\");", escapeJs(param));
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(str);
                } catch (Exception e) {
                    Log.e("sku:", e.getMessage());
                }
            }
        });
    }

    /**
     * Takes no argument, so the script is a constant and needs no escaping.
     */
    public static void callOrderNoAdsFunc() {
        final String str = "window.PayUtils.callOrderNoAdsFunc();";
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(str);
                } catch (Exception e) {
                    Log.e("sku:", e.getMessage());
                }
            }
        });
    }

    /**
     * Reports a successful verification, with the order's purchase type passed as text.
     */
    public static void callOrderVerifySuccFunc(final String param) {
        final String str = String.format("window.PayUtils.callOrderVerifySuccFunc(\"%s\");", escapeJs(param));
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(str);
                } catch (Exception e) {
                    Log.e("sku:", e.getMessage());
                }
            }
        });
    }

    /**
     * Reports a verification error, with the billing response code passed as text.
     */
    public static void callOrderVerifyFailFunc(final String param) {
        final String str = String.format("window.PayUtils.callOrderVerifyFailFunc(\"%s\");", escapeJs(param));
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(str);
                } catch (Exception e) {
                     Log.e("sku:", e.getMessage());
                }
            }
        });
    }

    //复原购买商品
    public static void checkAdsOrder( String jsonStr ) {
        // The argument is stored as the request mode, not as a SKU. queryPurchaseHistory answers
        // in onPurchaseHistoryResponse, which grants no-ads if SKU_NOADS appears.
        getInstance().getType = jsonStr;
        getInstance().log("[PurchaseMng] checkAdsOrder jsonStr sku：" + jsonStr);
        BillingHelper.getInstance().queryPurchaseHistory();
    }

    public static void consumeOrder( String jsonStr ) {
        System.out.println( "consumeOrder jsonStr:" + jsonStr );
        // Stores the mode, then asks for owned purchases. When no SKU is current and the mode is
        // not STORE, onQueryPurchasesAsyncCallback consumes every owned purchase whose product is
        // in inAppSKUS.
        getInstance().getType = jsonStr;
        getInstance().log("[PurchaseMng] consumeOrder sku：" + jsonStr);
        BillingHelper.getInstance().queryPurchasesAsync();
    }

    public static void payProduct(String jsonStr) {
        System.out.println( "payProduct jsonStr:" + jsonStr );
        // A null or empty SKU returns quietly, with no status sent to JS.
        if (jsonStr == null
                || jsonStr.length() == 0) {
            return;
        }
        // Accepts SKU_NOADS or any string that contains "cs." anywhere. For example,
        // "cs.coins01.0199" passes and "coins01" is only logged. The SKU is not checked against
        // inAppSKUS.
        if (getInstance().SKU_NOADS.equals(jsonStr) || jsonStr.indexOf("cs.") >= 0) {
            // Mode and SKU are set before the purchase flow starts, because the purchase and query
            // callbacks use them to label status messages and pick the purchase to consume.
            getInstance().getType = GET_TYPE_STORE;
            getInstance().currentPaurchseSKU = jsonStr;
            getInstance().log("[PurchaseMng] start jsonStr payProduct sku：" + jsonStr);
            BillingHelper.getInstance().purchaseInApp(getInstance().activity, jsonStr);
        } else {
            getInstance().log("[PurchaseMng] jsonStr payProduct error sku：" + jsonStr);
        }
    }

    /**
     * The request mode, written by the static entry points and read on the GL thread in
     * onQueryPurchasesAsyncCallback. It starts empty, which counts as a non-STORE mode.
     */
    private String getType = "";

    // 去广告
    public String SKU_NOADS = "cs.removeadspack.0699";

    /**
     * 初始礼包
     */
    public String SKU_NEWBUNDLE = "cs.beginnerspack_01.0099";
    /**
     * 跳关礼包
     */
    public String SKU_LIMITBUNDLE = "cs.beginnerspack.0199";
    /**
     * 多付了一点小钱 -- 基础
     */
    public String SKU_BASICBUNDLE = "cs.smallpack.0699";
    /**
     * 超值付费礼包E -- 超值
     */
    public String SKU_GREATBUNDLE = "cs.valuepack.1299";
    /**
     * 欢乐加欢乐 -- 欢乐
     */
    public String SKU_MIGHTBUNDLE = "cs.joyfulpack.24.99";
    /**
     * 奢华大礼包 -- 奢华
     */
    public String SKU_SUPERBUNDLE = "cs.luxurypack.4999";

    /**
     * 金币购买【1000】
     */
    public String SKU_COIN1000 = "cs.coins01.0199";
    /**
     * 金币购买【2600】
     */
    public String SKU_COIN2600 = "cs.coins02.0499";
    /**
     * 金币购买【5500】
     */
    public String SKU_COIN5500 = "cs.coins03.0999";
    /**
     * 金币购买【12000】
     */
    public String SKU_COIN12000 = "cs.coins04.1999";
    /**
     * 金币购买【25000】
     */
    public String SKU_COIN25000 = "cs.coins05.3999";
    /**
     * 金币购买【65000】
     */
    public String SKU_COIN65000 = "cs.coins06.6999";

    /**
     * 生命补充包
     */
    public String SKU_LIFE_30M = "cs.propspack30m.0099";
    /**
     * 置顶VIP解锁和双子一共4个额外祝福 vip加置顶  cs.sortpass.0999
     */
    public String SKU_PASSCARDVIP = "cs.sortpass.0999";


    /**
     * 限时活动：洪荒之力闯关礼包 cs.endlesstreasure01
     */
    public String SKU_ENDLESSTREASURE1 = "cs.endlesstreasure01.0299";
    /**
     * 限时活动：极品海水天青色等烟雨/老铁我已为你备好--天堂/神迹珍藏礼包 cs.endlesstreasure02
     */
    public String SKU_ENDLESSTREASURE2 = "cs.endlesstreasure02.0399";
    /**
     * 限时活动：一生伴你乱世行/生存钱开心紫色 cs.endlesstreasure03
     */
    public String SKU_ENDLESSTREASURE3 = "cs.endlesstreasure03.0499";
    /**
     * 限时活动：混世之王声望礼包 cs.endlesstreasure04
     */
    public String SKU_ENDLESSTREASURE4 = "cs.endlesstreasure04.0599";
    /**
     * 勇闯2号至尊版，免广告大闯关，通关比自己想象的容易 cs.endlesstreasure05
     */
    public String SKU_ENDLESSTREASURE5 = "cs.endlesstreasure05.0699";

    /**
     * 选择通行证 1
     */
    public String SKU_CHOOSE1 = "cs.choose01.0199";

    /**
     * 选择通行证 2
     */
    public String SKU_CHOOSE2 = "cs.choose02.0399";

    /**
     * 选择通行证 3
     */
    public String SKU_CHOOSE3 = "cs.choose03.0599";

    /**
     * 选择通行证 4
     */
    public String SKU_CHOOSE4 = "cs.choose04.0699";

    // 道具礼包
    /**
     * 什么福利加钱升级活动礼包 cs.gears01
     */
    public String SKU_GEARS1 = "cs.gears01.0199";

    /**
     * 跃跃欲试，百里挑一加钱不升级活动礼包 cs.gears02
     */
    public String SKU_GEARS2 = "cs.gears02.0499";
    /**
     * 一鼓作气，再而衰，三而竭 cs.gears03
     */
    public String SKU_GEARS3 = "cs.gears03.0999";
    /**
     * 双十一大礼包
     */
    public String SKU_FESTIVAL = "cs.festivalpromotion.0999";


    /**
     * Passed to BillingHelper.setInAppSKUS and used as the allow-list in the bulk consume loop.
     * Field initializers run in textual order, so this array must stay below the SKU fields;
     * placed above them it would hold nulls.
     */
    public String[] inAppSKUS = {
            SKU_LIFE_30M,
            SKU_ENDLESSTREASURE5,
            SKU_CHOOSE1,
            SKU_CHOOSE2,
            SKU_CHOOSE3,
            SKU_CHOOSE4,
            SKU_GEARS1,
            SKU_GEARS2,
            SKU_GEARS3,
            SKU_FESTIVAL,

            SKU_NOADS,
            SKU_NEWBUNDLE,
            SKU_LIMITBUNDLE,
            SKU_BASICBUNDLE,
            SKU_GREATBUNDLE,
            SKU_MIGHTBUNDLE,
            SKU_SUPERBUNDLE,

            SKU_COIN1000,
            SKU_COIN2600,
            SKU_COIN5500,
            SKU_COIN12000,
            SKU_COIN25000,
            SKU_COIN65000,
            SKU_ENDLESSTREASURE1,
            SKU_ENDLESSTREASURE2,
            SKU_ENDLESSTREASURE3,
            SKU_ENDLESSTREASURE4,
            SKU_PASSCARDVIP
    };


    boolean debugAble = true;
    /**
     * Passed to BillingHelper.setAutoConsume in initSDK.
     */
    boolean mAutoConsumeEnabled = true;
    /**
     * When true, the verifier is handed to BillingHelper. When false, onPurchaseSuccess and
     * onPurchasePending call the verifier themselves.
     */
    boolean autoVerifyAble = true;
    /**
     * Set to false when a purchase fails with ITEM_ALREADY_OWNED, just before re-querying owned
     * purchases. The query callback reads it.
     */
    boolean isPurchase = true;
    /**
     * Set only by payProduct. While empty, with a non-STORE mode, the query callback takes the
     * bulk consume path. No method in this class clears it, so once a purchase has started, later
     * queries target this SKU.
     */
    private String currentPaurchseSKU = "";

    /**
     * Either replaced by a query result or reset to the single newly bought purchase. The consume
     * callbacks search it by purchase token to learn which SKU was consumed.
     */
    private List<Purchase> inappPurchaseList;
    private List<Purchase> subPurchaseList;
    private Activity activity = null;

    /**
     * Not synchronized. The instance is created by whichever thread calls first.
     */
    public static PurchaseMng getInstance() {
        if (instance == null) {
            instance = new PurchaseMng();
        }
        return instance;
    }

    BillingHelper googleBillingUtil = null;
    VerifyPurchaseUtil verifyPurchaseUtil = null;

    /**
     * Must run before initSDK or payProduct, since both pass this Activity to the billing layer.
     */
    public void init( Activity activity ) {
        this.activity = activity;
    }

    public void initSDK() {
        log("start init purchase");

        // The verifier is built first because the BillingHelper builder below receives it.
        // Verification results come back through onVerifyFinish and onVerifyError.
        verifyPurchaseUtil = VerifyPurchaseUtil.getInstance()
                .setTimeout(15)
                .setOnVerifyListener(this)
                .build(activity);

        // Listeners and the SKU list are registered before build(activity), so the setup result
        // and later events reach this instance.
        googleBillingUtil = BillingHelper.getInstance().setDebugAble(UtilManager.isDebug)
                .setAutoConsume(mAutoConsumeEnabled)
                .setVerifyPurchaseUtil(autoVerifyAble ? verifyPurchaseUtil : null)
                .setInAppSKUS(inAppSKUS)
                .setOnSetupListener(this)
                .setOnPurchaseHistoryListener(this)
                .setOnQueryUnConsumeListener(this)
                .setOnPurchaseFinishedListener(onPurchaseFinishedListener)
                .setOnConsumeListener(this)
                .setOnQueryFinishedListener(this)
                .setOnQueryPurchasesListener(this)
                .build(activity);
    }

    /**
     * Kept as a separate anonymous object because PurchaseMng does not itself implement
     * OnPurchaseFinishedListener. Its callbacks read the outer instance's fields.
     */
    BillingHelper.OnPurchaseFinishedListener onPurchaseFinishedListener = new BillingHelper.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFailed(int responseCode) {
            log("[onPurchaseFailed] 购买失败 responseCode sku:: " + responseCode);
            // Only ITEM_ALREADY_OWNED is reported to JS; other failure codes are only logged. The
            // follow-up query lets onQueryPurchasesAsyncCallback consume the owned item so it can
            // be bought again.
            if(responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // With the library's ITEM_ALREADY_OWNED value of 7, JS receives, for
                        // example, "cs.coins01.0199-6-7".
                        PurchaseMng.callPayUpdStatusFunc(PurchaseMng.getInstance().currentPaurchseSKU+"-6-"+ responseCode);
                        // Cleared before the query starts so the query callback sees the
                        // already-owned state.
                        isPurchase = false;
                        log("[onPurchaseFailed] 异步查询内购未消耗的商品  sku:: ");
                        googleBillingUtil.queryPurchasesAsync();
                    }
                });
            }

        }

        @Override
        public void onPurchaseSuccess(int responseCode, Purchase purchase) {
            try {
                log("[onPurchaseSuccess] 购买成功 sku responseCode: " + responseCode);
                // Records the order with the billing helper before any JS notification.
                BillingHelper.getInstance().recordPurchase(purchase.getOrderId(), purchase.e());
                //是否手动验证
                if (!autoVerifyAble) {
                    log("[onPurchaseSuccess] sku 手动验证: " + autoVerifyAble);
                    // The extra string is passed to the verifier as is.
                    verifyPurchaseUtil.verifyPurchase(responseCode, purchase, "拓展字段测试----");
                }

                // The list is reset to just this purchase so onConsumeSuccess and onConsumeFail
                // can find it by token when auto-consume finishes.
                if (inappPurchaseList == null) {
                    inappPurchaseList = new ArrayList<>();
                } else {
                    inappPurchaseList.clear();
                }
                inappPurchaseList.add(purchase);
                // One status call is sent per string from purchase.getProducts(). Each runnable captures its
                // own sku.
                for (String sku : purchase.getProducts()) {
                        log("[onPurchaseSuccess] purchase sku: " + sku);

                       // The order id is read when the runnable runs. For example, SKU
                       // cs.coins01.0199 with order X sends "cs.coins01.0199-3-X".
                       Cocos2dxHelper.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                String orderId = purchase.getOrderId();
                                log("[onPurchaseSuccess] purchase orderId: " + purchase.getOrderId());
                                PurchaseMng.callPayUpdStatusFunc(sku+"-3-"+orderId);
                            }
                        });
                }
            } catch (Exception e) {
                // Any exception here is only logged, and JS receives no status for the purchase.
                log("[onPurchaseSuccess] 购买错误 sku responseCode: " + responseCode + " msg:" + e.getMessage());
            }
        }

        @Override
        public void onPurchaseCanceled() {
            log("[onPurchaseCanceled] 取消购买 sku:");
            // A cancel is reported with a fixed detail of 0, for example "cs.coins01.0199-2-0".
            PurchaseMng.callPayUpdStatusFunc(PurchaseMng.getInstance().currentPaurchseSKU+"-2-0");

        }

        @Override
        public void onPurchasePending(int responseCode, Purchase purchase) {
            log("[onPurchaseCanceled] Purchase on Pending，等待用户完成购买 sku:");

            // 此处不可发放礼品，需要对方完成支付
            if (!autoVerifyAble) {
                verifyPurchaseUtil.verifyPendingPurchase(responseCode, purchase);
            }
            // A pending purchase is reported with code 1 and its order id, so JS can show a
            // waiting state.
            PurchaseMng.callPayUpdStatusFunc(PurchaseMng.getInstance().currentPaurchseSKU+"-1-"
                        +purchase.getOrderId());

        }

        @Override
        public void onPurchaseError(String msg) {
            log("[onPurchaseError] 购买出现异常 sku");
            // The error message goes into the status string. escapeJs keeps quotes or line breaks
            // in it from breaking the script.
            PurchaseMng.callPayUpdStatusFunc(PurchaseMng.getInstance().currentPaurchseSKU+"-8-"+msg);

        }

    };

    //===============================业务回调接口===================================================
    @Override
    public void onPurchaseHistoryResponse(String skuType, int responseCode, List<Purchase> purchases) {
        log("[onPurchaseHistoryResponse] 从google play server查询历史购买记录 sku responseCode：" + responseCode + "; skuType: " + skuType);
        // A null or empty history does nothing, so no-ads is never revoked here.
        if (purchases != null && purchases.size() > 0) {
            // 检测去广告是否购买
            log("[onPurchaseHistoryResponse] 开始判断是否购买了去广告订单 sku ");
            boolean isFindNoAds = false;

            // The inner loop breaks at the first product equal to SKU_NOADS, and the flag then
            // breaks the outer loop. As a result, callOrderNoAdsFunc is sent at most once per
            // response.
            for (Purchase purchase : purchases) {
                log("[onPurchaseHistoryResponse] 开始判断是否购买了去广告订单 sku Purchase:");
                for (String sku : purchase.getProducts()) {
                    log("[onPurchaseHistoryResponse] 开始判断是否购买了去广告订单 sku:" + sku);
                    if (SKU_NOADS.equals(sku)) {
                        isFindNoAds = true;
                        break;
                    }
                }
                if (isFindNoAds) {
                    break;
                }
            }
            if (isFindNoAds) {
                // 发放去广告权利
                PurchaseMng.callOrderNoAdsFunc();
            }
        }
    }

    /**
     * Setup results are only logged. Purchases and queries do not check whether setup succeeded.
     */
    @Override
    public void onSetupFail(int responseCode) {
        log("[onSetupFail] sdk 初始化失败 responseCode sku ：" + responseCode);

    }

    @Override
    public void onSetupError() {
        log("[onSetupError] sdk初始化error sku");

    }

    @Override
    public void onSetupSuccess() {
        log("[onSetupSuccess] sdk初始化成功 sku");

    }

    @Override
    public void onQueryFail(int responseCode, String skuType, List<ProductInfo> productInfos) {
        log("[onQueryFail] 查询商品详情失败 jsonStr skuType: " + skuType + "; responseCode: " + responseCode);
        try {
            // JS receives the literal "error" in place of the product list.
            UtilManager.callProductsFunction("error");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onQueryError() {
        log("[onQueryError] 查询商品详情error");
    }

    @Override
    public void onConsumeFail(int responseCode, String purchaseToken) {
        log("[onConsumeFail] inapp消耗失败 sku responseCode：" + responseCode + "; purchaseToken：" + purchaseToken);
        // Matches the failed token against the last known purchases. Only coin SKUs get an extra
        // log line, and JS is not told.
        if (inappPurchaseList != null && inappPurchaseList.size() > 0) {
            for (Purchase purchase : inappPurchaseList) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    for (String sku : purchase.getProducts()) {
                        if (sku.indexOf("coin") >= 0) {
                            log("[onConsumeFail] inapp 金币兑换 失败 sku purchaseToken： " + purchaseToken);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the purchase whose token was consumed and reports its SKU to JS.
     */
    @Override
    public void onConsumeSuccess(String purchaseToken) {
        log("[onConsumeSuccess] inapp消耗成功 sku purchaseToken： " + purchaseToken);
        if (inappPurchaseList != null && inappPurchaseList.size() > 0) {
            for (Purchase purchase : inappPurchaseList) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    for (String sku : purchase.getProducts()) {
                        log("[onConsumeSuccess] inapp  start sku： " + sku);


                        if (SKU_NOADS.equals(sku)) {
                            log("[onConsumeSuccess] inapp 去广告购买 成功 sku purchaseToken： " + purchaseToken);
                            PurchaseMng.callOrderConsumeFunc(sku);

                        } else {
                            log("[onConsumeSuccess] inapp 金币兑换 成功 sku purchaseToken： " + purchaseToken);

                            PurchaseMng.callOrderConsumeFunc(sku);
                        }
                        // The break stops after the first product, so a purchase listing several
                        // products reports only its first one.
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onRepeatConsume(String purchaseToken) {
        log("[onRepeatConsume] 该purchase已被消耗或未购买过;sku " + " purchaseToken：" + purchaseToken);

    }


    @Override
    public void onVerifyError(int responseCode, PurchaseOrder order) {
        // The whole order is serialized with Gson for the log only. JS receives just the response
        // code.
        log("[onVerifyError] 订单验证出错 sku: " + new Gson().toJson(order).toString() + "; responseCode: " + responseCode);

        callOrderVerifyFailFunc( responseCode+"");
    }

    @Override
    public void onVerifyFinish(PurchaseOrder order) {
        log("[onVerifyFinish] 订单验证完成 sku: " + order.getProductId());

        // Only state 0 reaches JS, through callOrderVerifySuccFunc. States -1, 2 and any other
        // value are only logged with the meanings shown in their messages.
        if (order.getPurchaseState() == -1) {
            log("[onVerifyFinish] 还未验证 sku");

        } else if (order.getPurchaseState() == 0) {
            callOrderVerifySuccFunc( order.getPurchaseType()+"");

            log("[onVerifyFinish] 订单有效 sku");
        } else if (order.getPurchaseState() == 2) {
            log("[onVerifyFinish] 超时时伪验证 sku");

        } else {
            log("[onVerifyFinish] 订单无效 sku");

        }
    }

    /**
     * Only logs; unconsumed orders from the verify side are not acted on.
     */
    public void onQueryUnConsumeFail(int responseCode, String msg) {
        log("[onQueryUnConsumeFail] 从our server中查询未消耗的商品，失败 sku responseCode：" + responseCode + "; msg：" + msg );

    }

    public void onQueryUnConsumeSuccess(int responseCode, List<PurchaseOrder> orders) {
        log("[onQueryUnConsumeSuccess] 从our server中查询未消耗的商品，成功 sku responseCode：" + responseCode);

    }

    @Override
    public void onQuerySuccess(String skuType, List<ProductInfo> productInfos) {
        log("[onQuerySuccess] 查询商品详情成功 jsonStr skuType: " + skuType);

        // A null list sends nothing to JS, while an empty list sends an empty string.
        if (productInfos != null) {
            try {
                String result = "";
                // Builds "id-price#" for each product, using ProductDetails when present and
                // SkuDetails otherwise. For example, two products give "a-p1#b-p2#". Products with
                // neither are left out.
                for (ProductInfo productInfo : productInfos) {
                    if (productInfo.getProductDetails() != null) {
                        // An exception while building, for example from a product with no one-time
                        // offer details, is caught below, and then no list reaches JS.
                        result += (productInfo.getProductDetails().getProductId() + "-" + productInfo.getProductDetails().getOneTimePurchaseOfferDetails().getFormattedPrice() + "#");
                    } else if(productInfo.getSkuDetails() != null) {
                        result += (productInfo.getSkuDetails().getSku() + "-" + productInfo.getSkuDetails().getPrice() + "#");
                    }
                }

                UtilManager.callProductsFunction(result);
            } catch (Exception e) {
                System.out.println("[onQuerySuccess]:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * The list is stored at once, but the consume decision runs on the GL thread and reads
     * getType, currentPaurchseSKU and isPurchase as they are at that moment.
     */
    @Override
    public void onQueryPurchasesAsyncCallback(String skuType, final List<Purchase> purchases) {
        log("[onQueryPurchasesAsyncFinish] 异步查询完成 sku ");

        // 异步执行完成后的回调
        inappPurchaseList = purchases;
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {

                // Bulk path: no purchase in progress and the mode is not STORE, as after
                // consumeOrder or when the purchase list comes back on its own.
                if (currentPaurchseSKU.length() == 0
                        && !GET_TYPE_STORE.equals(PurchaseMng.getInstance().getType) ) {
                    log("[onQueryPurchasesAsyncFinish]  开始异步循环重试订单 sku ");

                    // 开启异步循环，重试检测订单，消费需要消费的订单
                    if (purchases != null && purchases.size() > 0) {

                        // Each purchase gets at most one consumeAsync. isFind stops at the first
                        // of its products found in inAppSKUS, and purchases with no listed product
                        // are left unconsumed.
                        for (Purchase purchase : purchases) {
                            boolean isFind = false;
                            for (String sku : purchase.getProducts()) {
                                for (String item : inAppSKUS) {
                                    if (item.equals(sku)) {
                                        log("[onQueryPurchasesAsyncFinish]  开始异步循环 消费订单 sku " + sku);
                                        googleBillingUtil.consumeAsync(purchase.getPurchaseToken());
                                        isFind = true;
                                        break;
                                    }
                                }
                                if(isFind) {
                                    break;
                                }
                            }

                        }

                    }
                } else {
                    // Targeted path: only the purchase that contains currentPaurchseSKU is
                    // considered for consumption.
                    if (SKU_NOADS.equals(currentPaurchseSKU) &&
                            isPurchase) {
                        // 检测有否购买过的消耗 orderId 的消耗
                        Purchase currentPurchase = hasBuyInApp(currentPaurchseSKU, purchases);
                        if(isPurchase) {
                            if (currentPurchase != null) {
                                googleBillingUtil.consumeAsync(currentPurchase.getPurchaseToken());
                            }
                        } else {
                            // 匹配购买id对应的订单 uuid,sku（product_id） 有相同的进行消耗
                            if (currentPurchase != null) {
                                googleBillingUtil.consumeAsync(currentPurchase.getPurchaseToken());
                            }
                        }
                    } else {
                        log("[onQueryPurchasesAsyncFinish]  订单失败开始异步循环重试订单 sku "
                                + currentPaurchseSKU);

                        // hasBuyInApp returns null when the list is null, empty or has no match,
                        // and then nothing is consumed.
                        Purchase currentPurchase = hasBuyInApp(currentPaurchseSKU, purchases);
                        if(isPurchase) {
                            if (currentPurchase != null) {
                                googleBillingUtil.consumeAsync(currentPurchase.getPurchaseToken());
                            }
                        } else {
                            // 匹配购买id对应的订单 uuid,sku（product_id） 有相同的进行消耗
                            if (currentPurchase != null) {
                                googleBillingUtil.consumeAsync(currentPurchase.getPurchaseToken());
                            }
                        }
                    }
                }
            }
        });



    }
    //===============================业务回调接口 end=================================================

    private Purchase hasBuyInApp(String sku, List<Purchase> inapps) {
        // Returns the first purchase, in list order, that lists the SKU among its products. sku
        // must be non-null, since equals is called on it. currentPaurchseSKU starts as "" and is
        // only set to non-empty strings by payProduct.
        if (inapps != null && inapps.size() > 0) {
            for (Purchase inapp : inapps) {
                for (String skuItem : inapp.getProducts()) {
                    if (sku.equals(skuItem)) {
                        return inapp;
                    }
                }
            }
        }

        return null;
    }


    void log(String content) {
        // All logging in this class goes through this method at info level under one fixed tag.
        Log.i("Northwind_PurchaseActivity", content);
    }

    public void setActivity( Activity ac ) {
        // Same effect as init. It replaces the Activity used by later purchases, but not the one
        // already passed to the builders in initSDK.
        activity = ac;
    }

    public Activity getActivity() {
        return activity;
    }
}
