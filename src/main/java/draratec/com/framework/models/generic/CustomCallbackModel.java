package draratec.com.framework.models.generic;

import okhttp3.Callback;

/**
 * A web call's callback that also carries the parsed answer: the business layer sets the item
 * before it hands the response on to onResponse.
 */
public abstract class CustomCallbackModel<T> implements Callback {

    private T item;

    public T getItem() {
        return item;
    }

    public void setItem(T item) {
        this.item = item;
    }
}
