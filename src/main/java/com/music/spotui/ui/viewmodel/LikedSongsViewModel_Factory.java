/*
 * Builds LikedSongsViewModel objects from three providers stored when the factory is made, using
 * create() because the constructor is private. Each get() call asks every provider for a value and
 * passes the results to newInstance, which runs the view model constructor.
 */
package com.music.spotui.ui.viewmodel;

import android.content.Context;

import com.music.spotui.di.CurrentSongState;
import com.music.spotui.ui.repository.AppRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LikedSongsViewModel_Factory implements Factory<LikedSongsViewModel> {
  private final Provider<AppRepository> repositoryProvider;

  private final Provider<CurrentSongState> currentSongStateProvider;

  private final Provider<Context> appContextProvider;

  private LikedSongsViewModel_Factory(Provider<AppRepository> repositoryProvider,
      Provider<CurrentSongState> currentSongStateProvider, Provider<Context> appContextProvider) {
    this.repositoryProvider = repositoryProvider;
    this.currentSongStateProvider = currentSongStateProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public LikedSongsViewModel get() {
    // Arguments go in the constructor's order: repository, song state, context. Every call builds
    // a new view model, even when the providers return the same objects.
    return newInstance(repositoryProvider.get(), currentSongStateProvider.get(), appContextProvider.get());
  }

  public static LikedSongsViewModel_Factory create(Provider<AppRepository> repositoryProvider,
      Provider<CurrentSongState> currentSongStateProvider, Provider<Context> appContextProvider) {
    return new LikedSongsViewModel_Factory(repositoryProvider, currentSongStateProvider, appContextProvider);
  }

  /**
   * Callers that already hold the three values can use this directly and skip the providers.
   */
  public static LikedSongsViewModel newInstance(AppRepository repository, CurrentSongState currentSongState,
      Context context) {
    return new LikedSongsViewModel(repository, currentSongState, context);
  }
}
