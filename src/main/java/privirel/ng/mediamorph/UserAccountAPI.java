package privirel.ng.mediamorph;

import com.welvofen.privirel.ng.model.AppUtility;
import com.google.gson.GsonBuilder;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import privirel.model.Utility;
import privirel.ng.data.Coupon;
import privirel.ng.data.RegisterUserInfo;
import privirel.ng.data.consents.ConsentRequest;
import privirel.ng.data.consents.ConsentTemplate;
import privirel.ng.data.consents.ConsentType;
import privirel.ng.data.tunnistus.TunnistusSessionBody;
import privirel.ng.mediamorph.data.Cart;
import privirel.ng.mediamorph.data.CartCreationRequest;
import privirel.ng.mediamorph.data.CodeVerificationRequest;
import privirel.ng.mediamorph.data.Contract;
import privirel.ng.mediamorph.data.CrmProductServiceSubscriptionResponse;
import privirel.ng.mediamorph.data.DeviceDeleteResponse;
import privirel.ng.mediamorph.data.InvoicePayment;
import privirel.ng.mediamorph.data.OfflineDevicesResponse;
import privirel.ng.mediamorph.data.Providers;
import privirel.ng.mediamorph.data.RedeemCampaignRequest;
import privirel.ng.mediamorph.data.Redirect;
import privirel.ng.mediamorph.data.RedirectPayment;
import privirel.ng.mediamorph.data.RegistrationStatus;
import privirel.ng.mediamorph.data.ReportDownloadRequest;
import privirel.ng.mediamorph.data.StrongIdentificationResult;
import privirel.ng.mediamorph.data.UserInfo;
import privirel.ng.restapi.AnnotatedJsonConverterFactory;
import privirel.ng.restapi.ApiUtils;
import privirel.ng.restapi.AuthorizationInterceptor;
import privirel.ng.restapi.LanguageInterceptor;
import privirel.ng.restapi.PrivirelAuthenticator;
import privirel.ng.restapi.PrivirelEnvironment;

/**
 * Implements Account API
 */
public class UserAccountAPI {
    /**
     * Retrofit proxy built once in the constructor; every public method goes through it.
     */
    private final MediaMorphApi api;
    private final String platform;

    /**
     * Builds a dedicated client derived from the shared one, so the interceptors added here do not
     * change the shared client.
     */
    public UserAccountAPI(PrivirelEnvironment environment, PrivirelAuthenticator authenticator, OkHttpClient client) {

        // The language is read once at construction, so a later locale change is not seen by this
        // instance.
        OkHttpClient.Builder builder = client.newBuilder()
                .addInterceptor(new LanguageInterceptor(AppUtility.getCurrentLocale().getLanguage()));
        // Without an authenticator no authorization interceptor is added, and requests go out
        // unauthenticated.
        if (authenticator != null) {
            builder.addInterceptor(new AuthorizationInterceptor(authenticator));
        }
        OkHttpClient httpClient = builder.build();
        // Calls are subscribed on the io scheduler, so callers do not need their own subscribeOn.
        api = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(httpClient)
                .baseUrl(environment.getUserAccountApiUrl())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(new AnnotatedJsonConverterFactory(new GsonBuilder().create()))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(MediaMorphApi.class);
        // The platform is captured once but none of the methods shown here use it.
        platform = Utility.getPlatform();
    }

    /**
     * Add coupon code redeemed by user. Coupon code is added to cart.
     *
     * @param cartId   Target cart identifier.
     * @param couponId Coupon identifier to be added to cart.
     */
    public Single<Cart> addCoupon(long cartId, long couponId) {
        // ApiUtils.request wraps Single results and ApiUtils.command wraps Completable ones; the
        // label names the operation.
        return api.addCoupon(cartId, couponId)
                .compose(ApiUtils.request("add coupon"));
    }

    /**
     * Identify user proving his identity by using a strong identification service.
     *
     * @param data Redirect data returned by identification service upon succeeding user
     *             identification process.
     */
    public Completable addUserData(TunnistusSessionBody data) {
        return api.addUserData(data)
                .compose(ApiUtils.command("add user data"));
    }

    /**
     * Delete device from pairing list.
     *
     * @param deviceId Device ID to delete.
     */
    public Single<DeviceDeleteResponse> deleteOfflineDevice(String deviceId) {
        return api.deleteOfflineDevice(deviceId)
                .compose(ApiUtils.request("delete offline device"));
    }

    /**
     * End future renewals of the subscription.
     *
     * @param subscriptionId Contract identifier of the subscription.
     */
    public Completable endSubscription(Integer subscriptionId) {
        return api.endSubscription(subscriptionId)
                .compose(ApiUtils.command("end subscription"));
    }

    /**
     * Get CRM products and subscriptions related to user account.
     */
    public Single<CrmProductServiceSubscriptionResponse> getAccountCrmProductsAndSubscriptions() {
        return api.getAccountCrmProductsAndSubscriptions()
                .compose(ApiUtils.request("get account crm products and subscriptions"));
    }

    /**
     * Creates cart for a purchase.
     *
     * @param url  Resource URL to create cart resource.
     * @param body JSON body of the cart creation request.
     */
    public Single<Cart> getCart(String url, CartCreationRequest.Body body) {
        return api.getCart(url, body)
                .compose(ApiUtils.request("get cart"));
    }

    /**
     * Get consent statement templates.
     *
     * @param type Type of the consents.
     */
    public Single<List<ConsentTemplate>> getConsentTemplates(ConsentType type) {
        return api.getConsentTemplates(type)
                .compose(ApiUtils.request("get consent templates"));
    }

    /**
     * Retrieve all coupon codes user has.
     */
    public Single<List<Coupon>> getCoupons() {
        return api.getCoupons()
                .compose(ApiUtils.request("get coupons"));
    }

    /**
     * Get information of all paired devices.
     */
    public Single<OfflineDevicesResponse> getOfflineDevices() {
        return api.getOfflineDevices()
                .compose(ApiUtils.request("get offline devices"));
    }

    /**
     * Verify registration status of device in pairing list.
     *
     * @param deviceId Device ID of offline device.
     */
    public Single<RegistrationStatus> getRegistrationStatus(String deviceId) {
        return api.getRegistrationStatus(deviceId)
                .compose(ApiUtils.request("verify registration"));
    }

    /**
     * Retrieve the list of identification providers. This information is needed to trigger
     * the registration process.
     */
    public Single<Providers> getStrongIdentificationProviders() {
        // The redirect URL is a fixed app scheme, so the identification service returns to the app
        // through it.
        return api.getStrongIdentificationProviders("x-elisaviihde://identification-return")
                .compose(ApiUtils.request("get strong identification providers"));
    }

    /**
     * Get user account information.
     */
    public Single<UserInfo> getUserInfo() {
        return api.getUserInfo()
                .compose(ApiUtils.request("get user info"));
    }

    /**
     * Get user privirel contract information.
     */
    public Single<Contract> getUserPrivirelContract() {
        return api.getUserPrivirelContract()
                .compose(ApiUtils.request("get user privirel contract information"));
    }

    /**
     * Charge payment from the account of payment gateway using one-click payment.
     *
     * @param cartId           Reference identifier of cart.
     * @param paymentGatewayId Reference identifier of the payment account.
     */
    public Completable makeOneClickPayment(long cartId, String paymentGatewayId) {
        return api.makeOneClickPayment(cartId, paymentGatewayId)
                .compose(ApiUtils.command("make one-click payment"));
    }

    /**
     * Charge payment from the account of payment gateway using PIN-code payment.
     *
     * @param cartId           Reference identifier of cart.
     * @param paymentGatewayId Reference identifier of the payment account.
     */
    public Completable makePinCodePayment(long cartId, String paymentGatewayId, InvoicePayment payment) {
        return api.makePinCodePayment(cartId, paymentGatewayId, payment)
                .compose(ApiUtils.command("make invoice payment"));
    }

    /**
     * Charge payment from the account of payment gateway using redirected payment.
     *
     * @param redirectUrl         Http redirectUrl link to redirect payment.
     * @param redirectPaymentBody Body of the redirect payment request.
     */
    public Single<Redirect> makeRedirectPayment(String redirectUrl, RedirectPayment redirectPaymentBody) {
        return api.makeRedirectPayment(redirectUrl, redirectPaymentBody)
                .compose(ApiUtils.request("make redirect payment"));
    }

    /**
     * Post consent to provided consentTemplateId
     */
    public Completable postConsents(ConsentType type, ConsentRequest body) {
        return api.postConsents(type, body)
                .compose(ApiUtils.command("post consents"));
    }

    /**
     * Redeem a campaign coupon code.
     *
     * @param coupon Coupon code to redeem.
     */
    public Completable redeemCoupon(String coupon) {
        // Wraps the bare code in the request body the endpoint expects.
        return api.redeemCoupon(new RedeemCampaignRequest(coupon))
                .compose(ApiUtils.command("redeem coupon"));
    }

    /**
     * Register authorized user.
     *
     * @param userInfo User information that can be used to register a new user to the system.
     */
    public Completable registerUser(RegisterUserInfo userInfo) {
        return api.registerUser(userInfo)
                .compose(ApiUtils.command("register user"));
    }

    /**
     * Remove coupon from cart added previously by client.
     *
     * @param cartId   Target cart identifier.
     * @param couponId Coupon identifier to be removed from cart.
     */
    public Single<Cart> removeCoupon(long cartId, long couponId) {
        return api.removeCoupon(cartId, couponId)
                .compose(ApiUtils.request("remove coupon"));
    }

    /**
     * Report user pressed download start button.
     *
     * @param customerResourceUrl Link used to start download process.
     * @param report              Content of the message.
     */
    public Completable reportDownload(String customerResourceUrl, ReportDownloadRequest report) {
        // Maps onto the reportVideoDownload endpoint of the underlying API.
        return api.reportVideoDownload(customerResourceUrl, report)
                .compose(ApiUtils.command("report offline download"));
    }

    /**
     * Update identification data with the result of the strong identification service.
     *
     * @param stateCode        State returned by identification service.
     * @param code             Authentication result code returned by identification service.
     * @param error            Type of authentication error.
     * @param errorDescription Error description.
     */
    public Single<StrongIdentificationResult> updateIdentificationData(String stateCode, String code, String error, String errorDescription) {
        return api.updateIdentificationData(stateCode, code, error, errorDescription)
                .compose(ApiUtils.request("update identification data"));
    }

    /**
     * Verify if the smart login code, generated on smart device, is valid.
     *
     * @param code Code displayed on Smart TV device.
     */
    public Completable verifySmartLoginCode(String code) {
        // Wraps the code in a CodeVerificationRequest body.
        return api.verifySmartLoginCode(new CodeVerificationRequest(code))
                .compose(ApiUtils.command("verify smart login code"));
    }
}
