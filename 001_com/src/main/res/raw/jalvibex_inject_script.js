// Injected into WebView pages after window.__jalvibex_options. Placeholder: no in-page capture yet.
