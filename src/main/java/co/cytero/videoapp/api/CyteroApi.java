/*
 * Declares the Retrofit endpoints of the platform API, each returning an RxJava Single, and builds
 * the client in create(). create() adds an OkHttp interceptor that sets USER_HEADER from Session
 * on every request, so the user id is read again for each call and follows sign-in and sign-out.
 * Gson turns the JSON bodies into the core model classes, and the call adapter subscribes each
 * call on the io scheduler.
 */
package co.cytero.videoapp.api;

import java.util.List;

import co.cytero.core.CoreApplication;
import co.cytero.core.api.model.CategoryContent;
import co.cytero.core.api.model.Channel;
import co.cytero.core.api.model.ClientInfo;
import co.cytero.core.api.model.Consumer;
import co.cytero.core.api.model.Subscription;
import co.cytero.core.api.model.VideoItem;
import co.cytero.core.api.model.request.ReceiptRequest;
import co.cytero.core.api.model.request.UnsubscribeRequest;
import co.cytero.core.api.model.response.PurchasedBundlesResponse;
import co.cytero.core.api.model.response.SubscribeResponse;
import co.cytero.core.data.network.service.PlayUrlResponse;
import co.cytero.videoapp.data.Session;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The platform API. Every request names the user (see Session.getUserId()).
 */
public interface CyteroApi {

    /**
     * This is the fixed size query of the paged videos call, so page p covers items 20·p to
     * 20·p+19; for example, page 2 returns items 40 to 59.
     */
    int PAGE_SIZE = 20;
    /**
     * The header carries Session.getUserId(), which is the e-mail when signed in and otherwise
     * "device:" followed by the kept device id.
     */
    String USER_HEADER = "X-Cytero-User";

    @GET("consumer")
    Single<Consumer> getConsumer();

    @GET("categories")
    Single<List<CategoryContent>> getCategories();

    @GET("directories/{id}/channels")
    Single<List<Channel>> getDirectoryChannels(@Path("id") String directoryId);

    @GET("clientinfo")
    Single<ClientInfo> getClientInfo();

    /** One page of PAGE_SIZE videos, pages counted from 0. */
    @GET("channels/{id}/videos?size=" + PAGE_SIZE)
    Single<List<VideoItem>> getChannelVideos(@Path("id") String channelId, @Query("page") int page);

    /** The videos of the comma-separated ids, in their order: a channel the device keeps (watch later). */
    @GET("channels/{id}/videos")
    Single<List<VideoItem>> getChannelVideos(@Path("id") String channelId, @Query("ids") String videoIds);

    @GET("videos/{id}/playurl")
    Single<PlayUrlResponse> getPlayUrl(@Path("id") String videoId);

    @GET("bundles")
    Single<List<Subscription>> getBundles();

    @GET("bundles/available")
    Single<List<Subscription>> getNonPurchasedSubscriptions();

    /**
     * This uses the same endpoint as getNonPurchasedSubscriptions, with the coupon added as a
     * query.
     */
    @GET("bundles/available")
    Single<List<Subscription>> getNonPurchasedSubscriptionsForCoupon(@Query("coupon") String coupon);

    @GET("purchases")
    Single<PurchasedBundlesResponse> getPurchasedBundles();

    @POST("purchases")
    Single<SubscribeResponse> subscribe(@Body ReceiptRequest receiptRequest);

    @POST("purchases/cancel")
    Single<Object> unsubscribe(@Body UnsubscribeRequest request);

    /**
     * The API at the url of the system property cytero.api.url when set, else at the build's
     * base url. Requests run on the io scheduler.
     */
    static CyteroApi create() {
        // Retrofit rejects a base url that does not end with a slash, and the endpoint paths are
        // resolved relative to it.
        String baseUrl = System.getProperty("cytero.api.url", CoreApplication.getConfig().getBaseUrl());
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header(USER_HEADER, Session.getInstance().getUserId())
                        .build()))
                .build();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build()
                .create(CyteroApi.class);
    }
}
