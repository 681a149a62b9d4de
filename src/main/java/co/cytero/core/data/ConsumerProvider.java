package co.cytero.core.data;

import co.cytero.core.api.model.Consumer;
import co.cytero.videoapp.api.CyteroApi;
import io.reactivex.Single;

/**
 * The consumer site; fetched once, then answered from memory.
 */
public interface ConsumerProvider {

    Single<Consumer> getConsumer();

    class Impl implements ConsumerProvider {

        private final CyteroApi api;
        private volatile Consumer consumer;

        public Impl(CyteroApi api) {
            this.api = api;
        }

        @Override
        public Single<Consumer> getConsumer() {
            Consumer known = consumer;
            if (known != null) return Single.just(known);
            return api.getConsumer().doOnSuccess(it -> consumer = it);
        }
    }
}
