package com.pelviria.roastingintelligence.ui;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.event.EventHandler;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.StringUtils;

/**
 * The window manager is a place to register and control the showing windows. There could be only one instance of the
 * manager, so the constructor is private and the instance is kept in a holder class. Call {@link #get()} to get access
 * to the instance.
 * <p>
 * The window once {@linkplain #register(Window, String) registered} is added to keep track of showing windows. On
 * window's show a corresponding map entry is added. On window's hide this entry gets removed, along with the registered
 * event listeners.
 * <p>
 * Window registration can be temporarily disabled with a {@linkplain #lock() "lock" flag} that could be toggled. It's
 * checked in the window registration method {@link #register(Window, String)}.
 */
public final class WindowManager {

    /** Default window key in {@link #showingWindowToIdMap}. */
    private static final String DEFAULT_ID = "managed-window-default-id";

    /** Window property to store the window ID to be managed. */
    private static final String MANAGED_ID_PROPERTY = "managed-window-id";

    /** Get the singleton {@link WindowManager}. */
    public static WindowManager get() {
        // The holder class is initialized on first access, so the instance is created lazily and
        // the JVM guarantees it is created once.
        return WindowManagerHolder.INSTANCE;
    }

    /** Map to keep a window to the window's id pairs of the showing windows. */
    private final Map<Window, String> showingWindowToIdMap = Collections.synchronizedMap(
        new WeakHashMap<Window, String>()
    );

    /**
     * Event handler to put in the manipuating window's event filter {@linkplain Window#addEventFilter(
     * javafx.event.EventType, EventHandler) list} invoked when the managed window {@linkplain WindowEvent#WINDOW_HIDDEN
     * stops showing}. It simply calls {@link #unregister(Window)}.
     *
     * @see #onShownHandler
     */
    private final EventHandler<WindowEvent> onHiddenHandler = e -> unregister((Window) e.getSource());

    /**
     * Event handler to put in the manipuating window's event filter {@linkplain Window#addEventFilter(
     * javafx.event.EventType, EventHandler) list} invoked when a {@linkplain WindowEvent#WINDOW_SHOWN managed window is
     * shown}. It updates the {@link #showingWindowToIdMap} accordingly.
     *
     * @see #onHiddenHandler
     */
    private final EventHandler<WindowEvent> onShownHandler = e -> {
        // Falls back to the property name itself when the window carries no id, so such windows
        // are still recorded.
        final Window window = (Window) e.getSource();
        showingWindowToIdMap.put(
            window,
            (String) window.getProperties().getOrDefault(MANAGED_ID_PROPERTY, MANAGED_ID_PROPERTY)
        );
    };

    /** The lock flag. */
    private volatile boolean locked = false;

    /**
     * Construces new window manager instance. It's private for the singleton principle, that is there could be only one
     * instance, see {@link #get()}.
     */
    private WindowManager() {}

    /**
     * Returns an optional with the showing window with the corresponding {@code id} or an empty optional if there's no
     * such window (e.g. it's hidden already) or no window has been registered with the given {@code id}. The window
     * should be showing and it's added to registery with the registered {@code id}.
     */
    public Optional<Window> getWindow(String id)
    {
        Objects.requireNonNull(id, "Null 'id' parameter.");
        // Streaming over the synchronized map's entry set is not locked as a whole; a concurrent
        // show or hide can interleave. If several showing windows share an id, whichever comes
        // first in map order is returned.
        return showingWindowToIdMap.entrySet().stream()
            .filter(e -> id.equals(e.getValue()))
            .map(e -> e.getKey())
            .findFirst();
    }

    /** Returns {@code true} if showing windows manipulation (something like {@link #register(Window, String)} is locked. */
    public synchronized boolean isLocked() {
        return locked;
    }

    /**
     * Returns {@code true} if the window with given {@code id} is currently in the showing state and registered.
     * Disregarding the real opening state of the window (if it's {@linkplain Window#setScene(javafx.scene.Scene)
     * assigned} with some {@linkplain Window#getScene() scene}, if it's {@linkplain Window#show() showing} or {@linkplain
     * Window#close() closed}).
     * <p>
     * NOTE: the window should be added to the manager with the given {@code id} value.
     */
    public boolean isShowing(String id) {
        // Matches by id only, so any showing window registered under that id counts, including the
        // default id for blank ids.
        return showingWindowToIdMap.containsValue(Objects.requireNonNull(id, "Null 'id' parameter."));
    }

    /** Toggle the lock flag to {@code true}. */
    public synchronized void lock() {
        locked = true;
    }

    /**
     * Add the {@code window} to the {@link #showingWindowToIdMap} and register showing and hiding event handler
     * to update the {@linkplain #showingWindowToIdMap window map}. Also binds the window {@code id} to the {@link
     * #MANAGED_ID_PROPERTY}.
     * <p>
     * Does nothing and returns {@code false} if {@link #locked} flag is {@code true}. Otherwise returns {@code true}.
     */
    public boolean register(Window window, String id)
    {
        // The lock is checked before the null check, so a null window is accepted silently while
        // locked.
        if (isLocked())
            return false;

        Objects.requireNonNull(window, "Null 'window' parameter.");

        // Blank or null ids are stored as the default id, so all such windows share one key for
        // getWindow and isShowing.
        window.getProperties().put(MANAGED_ID_PROPERTY, StringUtils.isBlank(id) ? DEFAULT_ID : id);

        // Adding the same handler instance again on a second register is harmless for removal,
        // since unregister removes it by identity.
        window.addEventFilter(WindowEvent.WINDOW_HIDDEN, onHiddenHandler);
        // an already showing window won't fire WINDOW_SHOWN, so it is recorded right away
        if (window.isShowing())
            showingWindowToIdMap.put(
                window,
                (String) window.getProperties().getOrDefault(MANAGED_ID_PROPERTY, MANAGED_ID_PROPERTY)
            );
        else
            window.addEventFilter(WindowEvent.WINDOW_SHOWN, onShownHandler);

        return true;
    }

    /**
     * Returns an unmodifiable copy of the currently showing registered windows (a window is removed from the manager
     * when it stops showing, see {@link #unregister(Window)}).
     */
    public Set<Window> showingWindows() {
        // A snapshot, so callers may iterate while windows show and hide.
        return Set.copyOf(showingWindowToIdMap.keySet());
    }

    /** Toggle the lock flag to {@code false}. */
    public synchronized void unlock() {
        locked = false;
    }

    /**
     * Removes {@link #onHiddenHandler} and {@link #onShownHandler} event handlers and the {@code window} from the {@link
     * #showingWindowToIdMap}. Returns the unregisterd {@code window} object.
     */
    public Window unregister(Window window)
    {
        Objects.requireNonNull(window, "Null 'window' parameter.");

        // Removing both filters makes a later show of this window go unrecorded until it is
        // registered again; the id property stays on the window.
        window.removeEventFilter(WindowEvent.WINDOW_HIDDEN, onHiddenHandler);
        window.removeEventFilter(WindowEvent.WINDOW_SHOWN, onShownHandler);
        showingWindowToIdMap.remove(window);
        return window;
    }

    /** Holder with the singleton instance for {@link WindowManager}. */
    private static class WindowManagerHolder { private static final WindowManager INSTANCE = new WindowManager(); }

}
