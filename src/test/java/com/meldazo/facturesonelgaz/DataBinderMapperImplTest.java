/*
 * Builds the app's generated data-binding mapper under Robolectric and inspects what
 * collectDependencies returns. It requires exactly one dependency, the base adapters mapper of the
 * data-binding library, so adding or dropping a binding module changes the count and fails the
 * check.
 */
package com.meldazo.facturesonelgaz;

import static org.junit.Assert.assertEquals;

import android.databinding.DataBinderMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The mappers that the data-binding runtime collects from the app's own mapper. */
@RunWith(RobolectricTestRunner.class)
public class DataBinderMapperImplTest {

    @Test
    public void dependsOnTheBaseAdaptersMapperAlone() {
        List<DataBinderMapper> dependencies = new DataBinderMapperImpl().collectDependencies();
        assertEquals(1, dependencies.size());
        assertEquals(com.android.databinding.library.baseAdapters.DataBinderMapperImpl.class,
                dependencies.get(0).getClass());
    }
}
