/*
 * One call reads a store's news through ReadStoreNewsClient, passing the caller's options and the
 * store id as store_id. The answer is parsed as a Chirashi. No field keeps the result, so each
 * read reaches only its own callback.
 */
package com.dorritor.ja.catalogue.models.api.store_news;

import androidx.annotation.NonNull;

import com.dorritor.catalogue.MainApplication;
import com.dorritor.ja.catalogue.components.api_clients.platforms.store_news.ReadStoreNewsClient;
import com.dorritor.ja.catalogue.http.client.QueryParam;
import com.dorritor.ja.catalogue.http.client.RequestOptions;
import com.dorritor.ja.catalogue.models.api.ApiCallback;
import com.dorritor.ja.catalogue.models.api.ApiModel;
import com.dorritor.ja.catalogue.models.api.ApiTask;
import com.dorritor.ja.catalogue.models.api.chirashi.Chirashi;

/**
 * The news flyer of one store (same shape as the flyer), shown on the check-in screen.
 */
public class StoreNewsModel extends ApiModel {

    private StoreNewsModel() {
    }

    @NonNull
    public static StoreNewsModel getInstance() {
        return MainApplication.getInstance().getSingleton(StoreNewsModel.class);
    }

    public void readStoreNews(int storeId, @NonNull ApiCallback<Chirashi> callback, RequestOptions... options) {
        // The caller options go first and store_id second. A call with no options passes an empty
        // array.
        new ApiTask<>(this, ReadStoreNewsClient::new, callback).params(options, new QueryParam("store_id", storeId)).run();
    }
}
