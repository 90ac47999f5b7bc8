/*
 * Registers the app's data-binding package with the merged mapper when the runtime builds it, so
 * every binding lookup is answered by that package's own mapper class.
 */
package androidx.databinding;

/**
 * The mapper that {@link DataBindingUtil} instantiates by this name. Written by hand (no
 * data-binding compiler in this build): it hands every lookup to the app's mapper,
 * com.dorritor.ja.catalogue.databinding.DataBinderMapperImpl, which the runtime loads by name
 * (package + ".DataBinderMapperImpl") on the first lookup, so this class compiles on its own.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper("com.dorritor.ja.catalogue.databinding");
    }
}
