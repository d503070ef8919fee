// Stand-in for DataFixerUpper's Products: the grouped fields of a record codec, awaiting a constructor.
package com.mojang.datafixers;

import com.mojang.datafixers.util.Function9;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.function.BiFunction;

@SuppressWarnings("unchecked")
public interface Products {

    record P2<O, F1, F2>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, BiFunction<F1, F2, O> fn) {
            return instance.build(List.of(f1, f2), v -> fn.apply((F1) v[0], (F2) v[1]));
        }
    }

    record P9<O, F1, F2, F3, F4, F5, F6, F7, F8, F9>(
            RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3,
            RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6,
            RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8, RecordCodecBuilder<O, F9> f9) {
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance,
                                              Function9<F1, F2, F3, F4, F5, F6, F7, F8, F9, O> fn) {
            return instance.build(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9), v -> fn.apply((F1) v[0], (F2) v[1],
                    (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7], (F9) v[8]));
        }
    }
}
