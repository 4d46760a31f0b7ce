/*
 * Builds and runs a two-screen Swing launcher: a login card and a server list, swapped by a
 * CardLayout under the names "login" and "servers". Login runs on a SwingWorker against an auth
 * service picked from config (HTTP when the mode is "remote", a local users file otherwise), and
 * on success stores the UserSession that the server screen, each launch and logout all read. Each
 * server card pings its server in the background. Play installs the client for the server's
 * channel, validates it, starts the game process and hides the window until a watcher thread sees
 * the process end. Background work reports back to Swing only through done() or invokeLater, and
 * "--self-test" as the first argument checks config and server visibility instead of opening a
 * window.
 */
package pelvevia.launcher;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

/**
 * Holds one launcher instance's UI widgets and services. Widget fields are null until show()
 * builds both screens, so the methods that use them may run only after that.
 */
public final class MDZLauncher {
    private static final Color WHITE = Color.WHITE;
    private static final Color PAGE = new Color(248, 250, 252);
    private static final Color TEXT = new Color(15, 23, 42);
    private static final Color MUTED = new Color(100, 116, 139);
    private static final Color BORDER = new Color(226, 232, 240);
    private static final Color FIELD = Color.WHITE;
    private static final Color GREEN = new Color(22, 163, 74);
    private static final Color GREEN_HOVER = new Color(21, 128, 61);
    private static final Color PURPLE = new Color(126, 34, 206);
    private static final Color RED = new Color(220, 38, 38);
    private static final Color AMBER = new Color(217, 119, 6);

    /**
     * The config is read both for startup settings and for saving the user's login and memory
     * choice after a login or launch.
     */
    private final LauncherConfig config;
    private final AuthService authService;
    private final GameClientLauncher gameLauncher;
    private final ClientUpdater clientUpdater;

    private JFrame frame;
    private CardLayout screens;
    private JPanel screenRoot;
    private JTextField loginField;
    private JPasswordField passwordField;
    private JCheckBox rememberLogin;
    private JLabel loginStatus;
    private JProgressBar updateProgress;
    private JButton retryUpdateButton;
    private JButton loginButton;
    private JComboBox<String> memoryBox;
    private JPanel serverList;
    private JLabel userLabel;
    private JPanel rolesPanel;
    private JLabel runtimeStatus;
    /**
     * Null before login and after logout; launch() refuses to start a game while it is null.
     */
    private UserSession session;
    private volatile boolean clientReady;

    /**
     * The auth service is picked once here from the config's auth mode, so changing the mode needs
     * a restart.
     */
    private MDZLauncher(LauncherConfig config) {
        this.config = config;
        this.authService = createAuthService(config);
        this.gameLauncher = new GameClientLauncher(config);
        this.clientUpdater = new ClientUpdater(config);
    }

    public static void main(String[] args) {
        // Only the first argument is checked, so "--self-test" in any later position starts the
        // GUI as usual.
        if (args != null && args.length > 0 && "--self-test".equals(args[0])) {
            runSelfTest();
            return;
        }

        // The window is built on the Swing event thread, as Swing requires; main returns at once
        // and the event thread keeps the JVM alive.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                    LauncherConfig config = LauncherConfig.load();
                    MDZLauncher launcher = new MDZLauncher(config);
                    launcher.show();
                } catch (Throwable e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(
                            null,
                            "Не удалось запустить PelveVia Launcher:\n" + safeMessage(e),
                            "PelveVia Launcher",
                            JOptionPane.ERROR_MESSAGE
                    );
                }
            }
        });
    }

    private static AuthService createAuthService(LauncherConfig config) {
        // The comparison ignores case, so "Remote" also selects HTTP. Any other value, including
        // null, falls through to the local users file.
        if ("remote".equalsIgnoreCase(config.getAuthMode())) {
            return new HttpAuthService(
                    config.getAuthUrl(),
                    config.getLauncherVersion(),
                    config.getConnectTimeoutMs(),
                    config.getReadTimeoutMs(),
                    config.isInsecureHttpAllowed()
            );
        }
        return new LocalAuthService(config.getLocalUsersFile());
    }

    private void show() {
        frame = new JFrame("PelveVia Launcher");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The window is fixed at 920×640. The size is set before setLocationRelativeTo(null), so
        // centring on screen uses the final size.
        frame.setMinimumSize(new Dimension(920, 640));
        frame.setSize(920, 640);
        frame.setResizable(false);

        Image icon = loadAppIcon();
        if (icon != null) {
            frame.setIconImage(icon);
        }

        frame.setLocationRelativeTo(null);

        screens = new CardLayout();
        screenRoot = new JPanel(screens);
        screenRoot.setBackground(WHITE);
        // The card names "login" and "servers" must match the strings passed to screens.show in
        // openServerMenu and logout.
        screenRoot.add(createLoginScreen(), "login");
        screenRoot.add(createServerScreen(), "servers");

        frame.setContentPane(screenRoot);
        frame.setVisible(true);

        // The login controls are switched on only after the frame is visible, bringing the login
        // screen into the same idle state that prepareClient sets.
        clientReady = true;
        loginButton.setEnabled(true);
        loginField.setEnabled(true);
        passwordField.setEnabled(true);
        updateProgress.setValue(0);
        updateProgress.setString("Сборка загружается после входа");

        loginField.requestFocusInWindow();
    }

    private JPanel createLoginScreen() {
        // A GridBagLayout with one component and default constraints centres the card in the
        // window whatever its size.
        JPanel root = new JPanel(new GridBagLayout());
        root.setBackground(WHITE);

        RoundedPanel card = new RoundedPanel(WHITE, BORDER, 18);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(BorderFactory.createEmptyBorder(34, 42, 34, 42));
        // The card's height is fixed at 540, so the vertical glue added near the end pushes the
        // version label to the card's bottom edge.
        card.setPreferredSize(new Dimension(450, 540));

        JLabel title = new JLabel("PelveVia");
        title.setForeground(TEXT);
        title.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 38));
        title.setAlignmentX(Component.CENTER_ALIGNMENT);
        card.add(title);

        JLabel subtitle = new JLabel("MDZ Client Launcher");
        subtitle.setForeground(MUTED);
        subtitle.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        subtitle.setAlignmentX(Component.CENTER_ALIGNMENT);
        card.add(subtitle);

        card.add(Box.createVerticalStrut(30));

        addFieldLabel(card, "Login");
        // The field starts filled with the login saved by an earlier saveUserSettings call.
        loginField = new JTextField(config.getRememberedLogin());
        styleField(loginField);
        card.add(centeredField(loginField));
        card.add(Box.createVerticalStrut(16));

        addFieldLabel(card, "Password");
        passwordField = new JPasswordField();
        styleField(passwordField);
        // Enter in the password field starts the same login as clicking the button.
        passwordField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                    performLogin();
                }
            }
        });
        card.add(centeredField(passwordField));
        card.add(Box.createVerticalStrut(12));

        rememberLogin = new JCheckBox("Запомнить логин", config.isRememberLogin());
        rememberLogin.setOpaque(false);
        rememberLogin.setForeground(TEXT);
        rememberLogin.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
        rememberLogin.setFocusPainted(false);
        rememberLogin.setAlignmentX(Component.CENTER_ALIGNMENT);
        card.add(rememberLogin);
        card.add(Box.createVerticalStrut(22));

        loginButton = new AccentButton("Войти", GREEN, GREEN_HOVER);
        loginButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        loginButton.setMaximumSize(new Dimension(202, 44));
        loginButton.setPreferredSize(new Dimension(202, 44));
        loginButton.setEnabled(true);
        loginButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                performLogin();
            }
        });
        card.add(loginButton);

        card.add(Box.createVerticalStrut(16));
        // Before any login attempt the status line shows which auth mode is in use; setLoginBusy
        // and error paths later overwrite it.
        loginStatus = new JLabel(authModeCaption(), SwingConstants.CENTER);
        loginStatus.setForeground(MUTED);
        loginStatus.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        loginStatus.setAlignmentX(Component.CENTER_ALIGNMENT);
        card.add(loginStatus);

        card.add(Box.createVerticalStrut(10));
        updateProgress = new JProgressBar(0, 100);
        updateProgress.setValue(0);
        updateProgress.setStringPainted(true);
        updateProgress.setString("Сборка загружается после входа");
        updateProgress.setMaximumSize(new Dimension(340, 20));
        updateProgress.setPreferredSize(new Dimension(340, 20));
        updateProgress.setAlignmentX(Component.CENTER_ALIGNMENT);
        card.add(updateProgress);

        card.add(Box.createVerticalStrut(8));
        retryUpdateButton = new OutlineButton("Повторить загрузку");
        // The retry button starts hidden; its action calls prepareClient to put the login screen
        // back into its idle state.
        retryUpdateButton.setVisible(false);
        retryUpdateButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        retryUpdateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                prepareClient();
            }
        });
        card.add(retryUpdateButton);

        card.add(Box.createVerticalGlue());
        JLabel version = new JLabel("Launcher " + config.getLauncherVersion());
        version.setForeground(new Color(148, 163, 184));
        version.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        version.setAlignmentX(Component.CENTER_ALIGNMENT);
        card.add(version);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(20, 20, 20, 20);
        root.add(card, constraints);
        return root;
    }

    private JPanel createServerScreen() {
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(PAGE);

        JPanel top = new JPanel(new BorderLayout());
        top.setBackground(WHITE);
        top.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER),
                BorderFactory.createEmptyBorder(18, 28, 18, 28)
        ));

        JPanel brand = new JPanel();
        brand.setOpaque(false);
        brand.setLayout(new BoxLayout(brand, BoxLayout.Y_AXIS));
        JLabel title = new JLabel("PelveVia");
        title.setForeground(TEXT);
        title.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        brand.add(title);
        JLabel subtitle = new JLabel("Выберите сервер");
        subtitle.setForeground(MUTED);
        subtitle.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        brand.add(subtitle);
        top.add(brand, BorderLayout.WEST);

        JPanel userBox = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        userBox.setOpaque(false);
        // The placeholder is replaced by the session's username in openServerMenu.
        userLabel = new JLabel("—");
        userLabel.setForeground(TEXT);
        userLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        userBox.add(userLabel);
        // Filled with role badges in openServerMenu; they are cleared each time, so a second login
        // does not stack badges from the first.
        rolesPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        rolesPanel.setOpaque(false);
        userBox.add(rolesPanel);
        JButton logout = new OutlineButton("Выйти");
        logout.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                logout();
            }
        });
        userBox.add(logout);
        top.add(userBox, BorderLayout.EAST);

        root.add(top, BorderLayout.NORTH);

        JPanel content = new JPanel(new BorderLayout(0, 18));
        content.setBackground(PAGE);
        content.setBorder(BorderFactory.createEmptyBorder(28, 28, 24, 28));

        JPanel settings = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        settings.setOpaque(false);
        JLabel memoryLabel = new JLabel("Память игре:");
        memoryLabel.setForeground(MUTED);
        settings.add(memoryLabel);
        memoryBox = new JComboBox<String>(new String[]{"1024M", "1536M", "2048M", "3072M", "4096M", "6144M"});
        // A non-editable JComboBox rejects a value that is not one of the six listed entries and
        // keeps its current selection. A configured "8192M", for example, leaves the first entry
        // selected.
        memoryBox.setSelectedItem(config.getMemory());
        memoryBox.setPreferredSize(new Dimension(110, 32));
        settings.add(memoryBox);
        runtimeStatus = new JLabel("Проверка клиента...");
        runtimeStatus.setForeground(MUTED);
        settings.add(Box.createHorizontalStrut(10));
        settings.add(runtimeStatus);
        content.add(settings, BorderLayout.NORTH);

        // Left empty here; rebuildServerList fills it after each login, and logout empties it.
        serverList = new JPanel();
        serverList.setBackground(PAGE);
        serverList.setLayout(new BoxLayout(serverList, BoxLayout.Y_AXIS));

        JScrollPane scroll = new JScrollPane(serverList);
        scroll.setBorder(null);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        // Makes one wheel notch or arrow click scroll 14 pixels instead of Swing's small default.
        scroll.getVerticalScrollBar().setUnitIncrement(14);
        content.add(scroll, BorderLayout.CENTER);

        JLabel footer = new JLabel("PelveVia / MDZ Project", SwingConstants.CENTER);
        footer.setForeground(new Color(148, 163, 184));
        footer.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        content.add(footer, BorderLayout.SOUTH);

        root.add(content, BorderLayout.CENTER);
        return root;
    }

    /**
     * Puts the login screen back into its idle state: inputs enabled, retry hidden, progress at
     * zero and the auth-mode caption in muted colour.
     */
    private void prepareClient() {
        clientReady = true;
        loginButton.setEnabled(true);
        loginField.setEnabled(true);
        passwordField.setEnabled(true);
        retryUpdateButton.setVisible(false);
        updateProgress.setValue(0);
        updateProgress.setString("Сборка загружается после входа");
        loginStatus.setText(authModeCaption());
        loginStatus.setForeground(MUTED);
    }

    private void performLogin() {
        // Text and password are read here on the event thread before the worker starts. The
        // password field is cleared later, and Swing widgets must not be read from the worker
        // thread.
        final String login = loginField.getText().trim();
        final char[] password = passwordField.getPassword();

        // Disables the inputs while the request runs, so a second Enter or click cannot start a
        // parallel login.
        setLoginBusy(true, "Авторизация...");
        new SwingWorker<UserSession, Void>() {
            @Override
            protected UserSession doInBackground() throws Exception {
                try {
                    return authService.login(login, password);
                } finally {
                    // The password array is zeroed whether login returns or throws, so the
                    // characters do not stay in memory after the call.
                    Arrays.fill(password, '\0');
                }
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows a login failure wrapped in an ExecutionException, which sends
                    // control to the catch below without touching the screen.
                    session = get();
                    // Settings are saved only after a successful login. The memory value comes
                    // from the server screen's combo box, which exists since show() builds both
                    // screens.
                    config.saveUserSettings(login, rememberLogin.isSelected(), selectedMemory());
                    passwordField.setText("");
                    openServerMenu();
                } catch (Throwable e) {
                    // Unwraps the ExecutionException from get() so the user sees the auth
                    // service's own message. An exception with no cause, such as an interruption,
                    // is shown as itself.
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    setLoginBusy(false, safeMessage(cause));
                    loginStatus.setForeground(RED);
                    // The password is cleared on failure too, so each retry starts from an empty
                    // field.
                    passwordField.setText("");
                    passwordField.requestFocusInWindow();
                }
            }
        }.execute();
    }

    /**
     * Fills the server screen from the current session, then switches to it. It must run only
     * after session is set, since every step reads it.
     */
    private void openServerMenu() {
        userLabel.setText(session.getUsername());
        rolesPanel.removeAll();
        // With no roles a single grey "Player" badge is shown. Otherwise each role gets its own
        // badge: "dev" in any case becomes a blue "Developer", "builders" an orange "Builder", and
        // any other role keeps its own text in green. Roles {"dev", "Moderator"} give a blue
        // Developer badge and a green Moderator badge.
        if (session.getRoles().isEmpty()) {
            rolesPanel.add(new RoleBadge("Player", new Color(71, 85, 105)));
        } else {
            for (String role : session.getRoles()) {
                String label = role;
                Color color = GREEN;
                if (role.equalsIgnoreCase("Dev")) {
                    label = "Developer";
                    color = new Color(30, 64, 175);
                } else if (role.equalsIgnoreCase("Builders")) {
                    label = "Builder";
                    color = new Color(234, 88, 12);
                }
                rolesPanel.add(new RoleBadge(label, color));
            }
        }
        rebuildServerList();
        runtimeStatus.setText("Клиент проверяется и загружается при нажатии «Играть»");
        runtimeStatus.setForeground(MUTED);
        screens.show(screenRoot, "servers");
    }

    private void rebuildServerList() {
        // Old cards are removed first, so logging in again as another user does not keep servers
        // that only the first user could see.
        serverList.removeAll();
        List<ServerInfo> visible = new ArrayList<ServerInfo>();
        for (ServerInfo server : config.getServers()) {
            // Visibility per server is decided by ServerInfo.isVisibleTo against the whole
            // session, which the self-test checks holds more servers for a Dev user than for a
            // plain player.
            if (server.isVisibleTo(session)) {
                visible.add(server);
            }
        }

        if (visible.isEmpty()) {
            JLabel empty = new JLabel("Для вашей учётной записи нет доступных серверов.");
            empty.setForeground(MUTED);
            empty.setAlignmentX(Component.CENTER_ALIGNMENT);
            serverList.add(Box.createVerticalStrut(50));
            serverList.add(empty);
        } else {
            for (ServerInfo server : visible) {
                ServerCard card = new ServerCard(server);
                card.setAlignmentX(Component.LEFT_ALIGNMENT);
                serverList.add(card);
                serverList.add(Box.createVerticalStrut(16));
                // The ping starts only after the card is added, and its result is written to the
                // card's own labels when it arrives, in any order across cards.
                card.refreshStatus();
            }
        }
        // Components were added after layout, so revalidate and repaint are needed for the new
        // cards to appear.
        serverList.revalidate();
        serverList.repaint();
    }

    private void logout() {
        // Clearing the session makes any Play button still reachable refuse to launch, and the
        // next login replaces it.
        session = null;
        serverList.removeAll();
        loginStatus.setText(authModeCaption());
        loginStatus.setForeground(MUTED);
        loginButton.setEnabled(true);
        loginField.setEnabled(true);
        passwordField.setEnabled(true);
        screens.show(screenRoot, "login");
        // Focus is requested on a later event-thread turn, after the card switch has been
        // processed, so it reaches the now-visible password field; the remembered login stays in
        // its field.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                passwordField.requestFocusInWindow();
            }
        });
    }

    private void launch(final ServerInfo server, final JButton button, final JLabel status) {
        // Guards against a Play click with no session, such as after logout, before any background
        // work starts.
        if (session == null) {
            status.setText("Сессия отсутствует. Выполните вход снова");
            status.setForeground(RED);
            return;
        }

        // The button stays disabled until the launch fails or the game process ends, so one card
        // cannot start two clients at once.
        button.setEnabled(false);
        status.setText("Проверка защищённой сборки...");
        status.setForeground(AMBER);
        // The memory choice is read here on the event thread and passed to the worker as a final
        // value.
        final String memory = selectedMemory();

        new SwingWorker<String, Void>() {
            private Process process;

            @Override
            protected String doInBackground() throws Exception {
                // The progress listener is called from the worker thread, so every label update is
                // posted to the event thread. An update of ("Downloading", 42) shows "Downloading
                // · 42%" on the card and "<channel> · Downloading" in the settings row.
                String installedVersion = clientUpdater.ensureInstalled(session, server.getChannel(), new ClientUpdater.ProgressListener() {
                    @Override
                    public void update(final String text, final int percent) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                status.setText(text + " · " + percent + "%");
                                status.setForeground(AMBER);
                                runtimeStatus.setText(server.getChannel() + " · " + text);
                                runtimeStatus.setForeground(AMBER);
                            }
                        });
                    }
                });
                // validate returns null when the installed client is fine and a message otherwise.
                // The message is thrown as an IOException so done() shows it on the card like any
                // other failure.
                String validationError = gameLauncher.validate(server.getChannel());
                if (validationError != null) {
                    throw new IOException(validationError);
                }
                // Settings are saved again before the game starts, so the memory size used for
                // this launch is remembered even if the login screen is never shown again.
                config.saveUserSettings(loginField.getText().trim(), rememberLogin.isSelected(), memory);
                // The process is kept in a worker field so done() can pass it to the watcher after
                // the worker finishes.
                process = gameLauncher.launch(session, server, memory);
                return installedVersion;
            }

            @Override
            protected void done() {
                try {
                    String installedVersion = get();
                    status.setText("Запущен client " + installedVersion);
                    status.setForeground(GREEN);
                    runtimeStatus.setText("Канал " + server.getChannel() + " запущен");
                    runtimeStatus.setForeground(GREEN);
                    // The launcher hides while the game runs; monitorGameProcess brings it back
                    // when the process ends. It starts only after the frame is hidden, so a game
                    // that ends at once still brings the frame back.
                    frame.setVisible(false);
                    monitorGameProcess(process, server, status, button);
                } catch (Throwable e) {
                    // As in performLogin, the cause inside the ExecutionException from get() is
                    // what gets shown; the Play button is enabled again so the user can retry.
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    status.setText(safeMessage(cause));
                    status.setForeground(RED);
                    runtimeStatus.setText("Ошибка загрузки канала " + server.getChannel());
                    runtimeStatus.setForeground(RED);
                    button.setEnabled(true);
                }
            }
        }.execute();
    }

    private void monitorGameProcess(final Process process, final ServerInfo server, final JLabel status, final JButton button) {
        // process.waitFor() blocks, so it runs on its own thread rather than the event thread or
        // the worker.
        Thread watcher = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    process.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        frame.setVisible(true);
                        frame.toFront();
                        frame.requestFocus();
                        status.setText("Игра закрыта. Можно запускать снова");
                        status.setForeground(MUTED);
                        runtimeStatus.setText("Канал " + server.getChannel() + " остановлен");
                        runtimeStatus.setForeground(MUTED);
                        button.setEnabled(true);
                    }
                });
            }
        }, "mdz-game-watcher");
        // As a daemon, the watcher does not keep the JVM running by itself.
        watcher.setDaemon(true);
        watcher.start();
    }

    /**
     * Loads the window icon from the classpath. A missing resource, a read error, or data ImageIO
     * cannot decode all give null, which show() treats as no icon.
     */
    private Image loadAppIcon() {
        InputStream input = MDZLauncher.class.getResourceAsStream("/pelvevia/launcher/assets/icon.png");
        if (input == null) {
            return null;
        }
        try {
            return ImageIO.read(input);
        } catch (IOException e) {
            return null;
        } finally {
            // The stream is closed on every path after the null check; a failure while closing is
            // ignored because the image is already read or already given up.
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Falls back to the configured memory only if the combo box is not built yet or has no
     * selection.
     */
    private String selectedMemory() {
        if (memoryBox != null && memoryBox.getSelectedItem() != null) {
            return String.valueOf(memoryBox.getSelectedItem());
        }
        return config.getMemory();
    }

    /**
     * Enables or disables all three login inputs together and sets the status text. Busy shows
     * amber, idle shows muted; failure paths set red after calling this with false.
     */
    private void setLoginBusy(boolean busy, String message) {
        loginButton.setEnabled(!busy);
        loginField.setEnabled(!busy);
        passwordField.setEnabled(!busy);
        loginStatus.setText(message);
        loginStatus.setForeground(busy ? AMBER : MUTED);
    }

    private String authModeCaption() {
        // Uses the same "remote" test as createAuthService, so the caption always matches the
        // service actually built.
        if ("remote".equalsIgnoreCase(config.getAuthMode())) {
            return "Безопасная авторизация через MDZ API";
        }
        return "Локальный режим разработки";
    }

    /**
     * Adds a label followed by a 7-pixel gap, so each field sits the same distance below its
     * label.
     */
    private static void addFieldLabel(JPanel panel, String text) {
        JLabel label = new JLabel(text);
        label.setForeground(TEXT);
        label.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
        label.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.add(label);
        panel.add(Box.createVerticalStrut(7));
    }

    /**
     * A FlowLayout wrapper keeps the field at its 340-pixel preferred width instead of being
     * stretched by the card's BoxLayout. The 42-pixel maximum height stops the row from growing
     * vertically.
     */
    private static JPanel centeredField(JTextField field) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        panel.setOpaque(false);
        panel.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        panel.add(field);
        return panel;
    }

    /**
     * The compound border draws a 1-pixel outline and pads the text by 9 pixels vertically and 11
     * horizontally inside the 42-pixel-high field.
     */
    private static void styleField(JTextField field) {
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        field.setPreferredSize(new Dimension(340, 42));
        field.setBackground(FIELD);
        field.setForeground(TEXT);
        field.setCaretColor(TEXT);
        field.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 15));
        field.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER, 1),
                BorderFactory.createEmptyBorder(9, 11, 9, 11)
        ));
        field.setAlignmentX(Component.CENTER_ALIGNMENT);
    }

    /**
     * Gives a non-empty text for any throwable: a fixed "unknown error" text for null, the simple
     * class name when the message is null or blank (an NPE with no message shows
     * "NullPointerException"), and the message otherwise.
     */
    private static String safeMessage(Throwable e) {
        if (e == null) {
            return "Неизвестная ошибка";
        }
        String message = e.getMessage();
        if (message == null || message.trim().length() == 0) {
            return e.getClass().getSimpleName();
        }
        return message;
    }

    /**
     * Checks the loaded config without a GUI: at least two servers, a user with no roles sees no
     * more servers than a "Dev" user, the Dev user sees at least one, and the launcher root
     * directory exists. For example, three servers with one limited to Dev give player 2 and dev
     * 3, which passes.
     */
    private static void runSelfTest() {
        try {
            LauncherConfig config = LauncherConfig.load();
            List<ServerInfo> servers = config.getServers();
            if (servers.size() < 2) {
                throw new IllegalStateException("Ожидалось минимум 2 сервера");
            }
            UserSession player = new UserSession("player", "test", new LinkedHashSet<String>());
            UserSession dev = new UserSession("dev", "test", new LinkedHashSet<String>(Arrays.asList("Dev")));
            int playerVisible = 0;
            int devVisible = 0;
            for (ServerInfo server : servers) {
                if (server.isVisibleTo(player)) {
                    playerVisible++;
                }
                if (server.isVisibleTo(dev)) {
                    devVisible++;
                }
            }
            if (playerVisible > devVisible) {
                throw new IllegalStateException("Dev не может видеть меньше серверов, чем обычный игрок");
            }
            if (devVisible < 1) {
                throw new IllegalStateException("Dev должен видеть минимум один включённый сервер");
            }
            if (!config.getLauncherRoot().isDirectory()) {
                throw new IllegalStateException("Launcher directory missing");
            }
            System.out.println("MDZ Launcher self-test: OK");
            System.out.println("App root: " + config.getAppRoot().getPath());
            System.out.println("Auth mode: " + config.getAuthMode());
            System.out.println("Servers: " + servers.size());
            System.out.println("Player visible: " + playerVisible);
            System.out.println("Dev visible: " + devVisible);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * One rounded row in the server list. Its status label is shared by the ping result and by
     * launch(), so whichever writes last is what the user sees.
     */
    private final class ServerCard extends RoundedPanel {
        private final ServerInfo server;
        private final JLabel status;
        private final JLabel players;
        private final JButton play;

        private ServerCard(ServerInfo server) {
            super(WHITE, BORDER, 16);
            this.server = server;
            setLayout(new BorderLayout(18, 0));
            setBorder(BorderFactory.createEmptyBorder(22, 24, 22, 24));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 138));
            setPreferredSize(new Dimension(790, 138));

            JPanel left = new JPanel();
            left.setOpaque(false);
            left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
            JLabel name = new JLabel(server.getName());
            name.setForeground(TEXT);
            name.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
            left.add(name);
            left.add(Box.createVerticalStrut(5));
            JLabel description = new JLabel(server.getDescription());
            description.setForeground(MUTED);
            description.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
            left.add(description);
            left.add(Box.createVerticalStrut(11));
            status = new JLabel("Проверка статуса...");
            status.setForeground(MUTED);
            status.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
            left.add(status);
            players = new JLabel(" ");
            players.setForeground(MUTED);
            players.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
            left.add(players);
            add(left, BorderLayout.CENTER);

            JPanel right = new JPanel();
            right.setOpaque(false);
            right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));

            // Servers with required roles show a badge above the Play button. Others get a
            // 31-pixel strut in place of the badge and its 14-pixel gap.
            if (!server.getRequiredRoles().isEmpty()) {
                JLabel role = new JLabel("DEV / BUILDERS", SwingConstants.CENTER);
                role.setOpaque(true);
                role.setBackground(new Color(245, 243, 255));
                role.setForeground(PURPLE);
                role.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
                role.setBorder(BorderFactory.createEmptyBorder(5, 9, 5, 9));
                role.setAlignmentX(Component.CENTER_ALIGNMENT);
                right.add(role);
                right.add(Box.createVerticalStrut(14));
            } else {
                right.add(Box.createVerticalStrut(31));
            }

            play = new AccentButton("Играть", GREEN, GREEN_HOVER);
            play.setPreferredSize(new Dimension(150, 42));
            play.setMaximumSize(new Dimension(150, 42));
            play.setAlignmentX(Component.CENTER_ALIGNMENT);
            play.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // Passes this card's own button and status label, so launch progress and
                    // errors appear on the card that was clicked.
                    launch(ServerCard.this.server, play, status);
                }
            });
            right.add(play);
            add(right, BorderLayout.EAST);
        }

        /**
         * Pings the server off the event thread with the config's connect timeout and writes the
         * result to the card when done() runs.
         */
        private void refreshStatus() {
            new SwingWorker<LegacyServerPinger.PingResult, Void>() {
                @Override
                protected LegacyServerPinger.PingResult doInBackground() {
                    return LegacyServerPinger.ping(server, config.getConnectTimeoutMs());
                }

                @Override
                protected void done() {
                    try {
                        LegacyServerPinger.PingResult result = get();
                        if (result.isOnline()) {
                            // The MOTD is appended only when non-empty, after colour codes are
                            // stripped; "§aHello §lWorld" shows as "Online · Hello World".
                            status.setText("Онлайн" + (result.getMotd().length() > 0 ? " · " + cleanMotd(result.getMotd()) : ""));
                            status.setForeground(GREEN);
                            // A negative count from the ping leaves the players line as it was, so
                            // it stays blank on a fresh card.
                            if (result.getPlayers() >= 0 && result.getMaxPlayers() >= 0) {
                                players.setText(result.getPlayers() + " / " + result.getMaxPlayers() + " игроков");
                            }
                        } else {
                            status.setText("Оффлайн · " + server.getAddress());
                            status.setForeground(MUTED);
                            players.setText(" ");
                        }
                    } catch (Throwable ignored) {
                        status.setText("Оффлайн · " + server.getAddress());
                        status.setForeground(MUTED);
                    }
                }
            }.execute();
        }

        // Strips Minecraft colour and formatting codes from the MOTD.
        private String cleanMotd(String text) {
            // Removes "§" plus one code character; a "§" followed by anything else, or at the end,
            // is kept.
            return text.replaceAll("§[0-9A-FK-ORa-fk-or]", "").trim();
        }
    }

    /**
     * Panel with a drawn rounded background. It is non-opaque so Swing paints what lies behind its
     * corners.
     */
    private static class RoundedPanel extends JPanel {
        private final Color fill;
        private final Color border;
        private final int arc;

        private RoundedPanel(Color fill, Color border, int arc) {
            this.fill = fill;
            this.border = border;
            this.arc = arc;
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(fill);
            // The fill reaches width-1 and the outline width-2, so the 1-pixel stroke stays inside
            // the component and is not clipped at the right and bottom edges.
            g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
            g.setColor(border);
            g.setStroke(new BasicStroke(1f));
            g.drawRoundRect(0, 0, getWidth() - 2, getHeight() - 2, arc, arc);
            g.dispose();
            // Called after the custom drawing; since the panel is non-opaque, the super call does
            // not paint over the rounded shape.
            super.paintComponent(graphics);
        }
    }

    /**
     * Button that paints its own rounded fill: the hover colour while the mouse is over an enabled
     * button, the normal colour otherwise, and a fixed grey whenever disabled.
     */
    private static class AccentButton extends JButton {
        private final Color normal;
        private final Color hover;
        private boolean mouseInside;

        private AccentButton(String text, Color normal, Color hover) {
            super(text);
            this.normal = normal;
            this.hover = hover;
            setForeground(WHITE);
            setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setFocusPainted(false);
            setBorderPainted(false);
            // With the content area and border switched off, super.paintComponent draws only the
            // label text on top of the custom fill.
            setContentAreaFilled(false);
            setOpaque(false);
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 43));
            setPreferredSize(new Dimension(340, 43));
            // Enter and exit events flip the hover flag and repaint, which is what swaps the fill
            // colour.
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent event) {
                    mouseInside = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent event) {
                    mouseInside = false;
                    repaint();
                }
            });
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(isEnabled() ? (mouseInside ? hover : normal) : new Color(148, 163, 184));
            g.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
            g.dispose();
            super.paintComponent(graphics);
        }
    }

    private static final class OutlineButton extends JButton {
        private OutlineButton(String text) {
            super(text);
            setForeground(TEXT);
            setBackground(WHITE);
            setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
            setFocusPainted(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(BORDER),
                    BorderFactory.createEmptyBorder(7, 12, 7, 12)
            ));
        }
    }

    private static final class RoleBadge extends JLabel {
        private RoleBadge(String text, Color color) {
            super(text);
            setOpaque(true);
            // Reuses the badge colour at alpha 24 of 255, about 9% opacity, as a light tint behind
            // text drawn in the full colour.
            setBackground(new Color(color.getRed(), color.getGreen(), color.getBlue(), 24));
            setForeground(color);
            setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
            setBorder(BorderFactory.createEmptyBorder(5, 8, 5, 8));
        }
    }
}
