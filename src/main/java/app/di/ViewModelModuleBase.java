package app.di;

import androidx.lifecycle.ViewModel;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.inject.Provider;

import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.internal.GeneratedComponent;

/**
 * The view model component as HiltViewModelFactory sees it: the map of view model class names to
 * the providers that build them, from ViewModelProvidersModule.
 */
public abstract class ViewModelModuleBase implements ViewModelComponent, GeneratedComponent,
    HiltViewModelFactory.ViewModelFactoriesEntryPoint {
  public abstract ImmutableMap viewModelProviderMap();

  public abstract ImmutableMap emptyViewModelKeys();

  @Override
  @SuppressWarnings("unchecked")
  public final Map<String, Provider<ViewModel>> getHiltViewModelMap() {
    return viewModelProviderMap();
  }

  @Override
  @SuppressWarnings("unchecked")
  public final Map<String, Object> getHiltViewModelAssistedMap() {
    return emptyViewModelKeys();
  }
}
