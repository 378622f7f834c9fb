// Stand-in for com.gu:option (UnitFunction), which the registry does not serve; see Option.
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T value);
}
