package androidx.databinding;

/**
 * Generated into every data-binding app by the data binding compiler (DataBindingUtil instantiates
 * it by name); written here by hand. It joins the app's own mapper, which in turn brings in the
 * adapters library's mapper through collectDependencies.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.fenvotor.saltim.DataBinderMapperImpl());
  }
}
