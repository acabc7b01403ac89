package draratec.com.framework.business;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Where;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import draratec.com.framework.constants.ServiceConstants;
import draratec.com.framework.models.generic.CustomCallbackModel;
import draratec.com.framework.models.generic.ItemsListModel;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * What the business classes share: web calls to the backend with JSON bodies, and database queries
 * built from an ItemsListModel.
 */
public abstract class BaseBusiness {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    protected final Context mContext;
    protected final OkHttpClient mHttpClient;
    protected final Gson mGson = new Gson();

    /** turns a parsed answer into the callback model's item, storing what is to be kept **/
    protected interface ItemHandler<P, T> {
        T handle(P parsed);
    }

    protected BaseBusiness(Context context, OkHttpClient httpClient) {
        mContext = context;
        mHttpClient = httpClient;
    }

    protected HttpUrl.Builder url(String route) {
        return HttpUrl.get(ServiceConstants.SERVER_URL + route).newBuilder();
    }

    /** posts the body as JSON; keeps the session id of an authenticated answer before the callback reads it **/
    protected Call post(String route, Object body, final Callback callback) {
        Request request = new Request.Builder().url(url(route).build())
                .post(RequestBody.create(JSON, mGson.toJson(body))).build();
        Call call = mHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String sessionId = response.header("SessionID");
                if (sessionId != null && !sessionId.isEmpty())
                    ServiceConstants.SESSION_ID = sessionId;
                callback.onResponse(call, response);
            }
        });
        return call;
    }

    protected Call get(HttpUrl url, Callback callback) {
        Call call = mHttpClient.newCall(new Request.Builder().url(url).build());
        call.enqueue(callback);
        return call;
    }

    protected static Map<String, String> fields(String... namesAndValues) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2)
            fields.put(namesAndValues[i], namesAndValues[i + 1]);
        return fields;
    }

    /**
     * A callback that, on 200, parses the body as the given type and sets the handler's item on the
     * model (null on other codes); then, whatever the code, passes the response on to the model.
     */
    protected <P, T> Callback parseInto(final CustomCallbackModel<T> model, final Type type, final ItemHandler<P, T> handler) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                model.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                T item = null;
                if (response.code() == 200) {
                    P parsed;
                    try {
                        parsed = mGson.fromJson(response.body().string(), type);
                    } catch (JsonParseException e) {
                        parsed = null;
                    }
                    if (parsed != null)
                        item = handler.handle(parsed);
                }
                model.setItem(item);
                model.onResponse(call, response);
            }
        };
    }

    /**
     * The rows of the table that match the model's restrictions (an empty value restricts nothing),
     * in its sort order.
     */
    protected static <T> Where<T> query(Class<T> table, ItemsListModel itemsListModel) {
        Where<T> where = SQLite.from(table);
        if (itemsListModel == null)
            return where;
        for (Map.Entry<String, String> restriction : itemsListModel.getPropertiesRestrictions().entrySet()) {
            if (restriction.getValue() != null && !restriction.getValue().isEmpty())
                where.where(restriction.getKey() + "=?", restriction.getValue());
        }
        if (itemsListModel.getSortBy() != null && !itemsListModel.getSortBy().isEmpty())
            where.orderBy(itemsListModel.getSortBy(), itemsListModel.isAscending());
        return where;
    }
}
