// Stand-in for DataFixerUpper's RecordCodecBuilder: builds a map codec from fields with getters.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec.codec();
    }

    /**
     * Offers only two- and nine-field group overloads, while DataFixerUpper's Instance is a full
     * applicative with group forms for one to sixteen fields.
     */
    public static final class Instance<O> {
        public <F1, F2> Products.P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            return new Products.P2<>(f1, f2);
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9> Products.P9<O, F1, F2, F3, F4, F5, F6, F7, F8, F9> group(
                RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3,
                RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6,
                RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9) {
            return new Products.P9<>(f1, f2, f3, f4, f5, f6, f7, f8, f9);
        }

        /**
         * Joins the fields into one record codec: each field writes its getter's value, and
         * decoding reads every field in order and hands the values to {@code ctor}.
         */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> ctor) {
            MapCodec<O> codec = new MapCodec<>() {
                @Override
                public <T> DataResult<Void> encode(O input, DynamicOps<T> ops, Map<String, T> out) {
                    for (RecordCodecBuilder<O, ?> f : fields) {
                        RecordCodecBuilder<O, Object> field = (RecordCodecBuilder<O, Object>) f;
                        DataResult<Void> r = field.codec.encode(field.getter.apply(input), ops, out);
                        if (r.isError()) return r;
                    }
                    return DataResult.success(null);
                }

                @Override
                public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> in) {
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) {
                        DataResult<?> r = fields.get(i).codec.decode(ops, in);
                        // Returns the first failing field's error alone; in DataFixerUpper a
                        // record codec joins the messages of all failing fields and can keep a
                        // partial result.
                        if (r instanceof DataResult.Error<?> e) return DataResult.error(e.messageSupplier());
                        values[i] = r.getOrThrow();
                    }
                    return DataResult.success(ctor.apply(values));
                }
            };
            return new RecordCodecBuilder<>(Function.identity(), codec);
        }
    }
}
