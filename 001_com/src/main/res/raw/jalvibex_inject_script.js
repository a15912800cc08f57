// Injected into WebView pages after window.__jalvibex_options. Sends JalvibexJsListener.onDataEntry JSON: the rects of secure elements (password inputs, class jalvibex_secure) and, with captureNetwork, each fetch/XHR request.
(function () {
    if (window.__jalvibex_instance) {
        window.__jalvibex_instance.sync();
        return;
    }

    var options = window.__jalvibex_options || {};
    var maxBody = options.maxNetworkBodySize || 0;
    var SECURE = 'input[type="password"], .jalvibex_secure';
    var TEXT = /text|json|xml|javascript|urlencoded/i;
    var port = null, pending = [], lastViews = null, timer = null;

    // The bridge object exists once the page has loaded after addJavascriptInterface; before that,
    // entries go through the port that the SDK posts with "@@BGSMSG@@-COMMINIT".
    function post(entry) {
        var json = JSON.stringify(entry);
        var bridge = window.JalvibexJsListener;
        if (bridge && bridge.onDataEntry) {
            bridge.onDataEntry(json);
        } else if (port) {
            port.postMessage('@@BGSMSG@@' + json);
        } else if (pending.length < 100) {
            pending.push(json);
        }
    }

    window.addEventListener('message', function (e) {
        if (e.data === '@@BGSMSG@@-COMMINIT' && e.ports && e.ports[0]) {
            port = e.ports[0];
            while (pending.length) {
                port.postMessage('@@BGSMSG@@' + pending.shift());
            }
        }
    });

    // Secure elements: viewport rects in CSS pixels, visible ones only.
    function sync(force) {
        timer = null;
        var views = [], nodes = document.querySelectorAll(SECURE);
        for (var i = 0; i < nodes.length; i++) {
            var r = nodes[i].getBoundingClientRect();
            if (r.width > 0 && r.height > 0) {
                views.push({type: nodes[i].tagName.toLowerCase(), rect: {left: Math.floor(r.left), top: Math.floor(r.top),
                    right: Math.ceil(r.right), bottom: Math.ceil(r.bottom)}});
            }
        }
        var json = JSON.stringify(views);
        if (force === true || json !== lastViews) {
            lastViews = json;
            post({action: 'onViewsUpdated', data: views});
        }
    }

    function schedule() {
        if (!timer) {
            timer = setTimeout(sync, 100);
        }
    }

    function onFocus(e) {
        var t = e.target, matches = t && (t.matches || t.webkitMatchesSelector);
        if (matches && matches.call(t, SECURE)) {
            post({action: 'onFocusChanged', data: e.type === 'focusin' ? 'focus' : 'blur'});
        }
    }

    document.addEventListener('scroll', schedule, true);
    document.addEventListener('focusin', onFocus, true);
    document.addEventListener('focusout', onFocus, true);
    window.addEventListener('resize', schedule);
    window.addEventListener('load', schedule);
    if (window.MutationObserver) {
        new MutationObserver(schedule).observe(document.documentElement, {childList: true, subtree: true, attributes: true});
    }

    window.__jalvibex_instance = {sync: function () { sync(true); }};
    sync(true);

    if (!options.captureNetwork) {
        return;
    }

    // Network: each request is a "start" entry and then a "complete" (status 200-399) or "error"
    // entry under one sequence id.
    function uuid() {
        return 'xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx'.replace(/[xy]/g, function (c) {
            var r = Math.random() * 16 | 0;
            return (c === 'x' ? r : (r & 3 | 8)).toString(16);
        });
    }

    function absolute(url) {
        var a = document.createElement('a');
        a.href = url;
        return a.href;
    }

    function timing() {
        var p = window.performance;
        return p && p.now ? {timeOrigin: p.timeOrigin || p.timing.navigationStart, startTime: p.now()} : {};
    }

    function headers(h) {
        var out = {}, i;
        if (!h) {
            return out;
        }
        if (h instanceof Array) {
            for (i = 0; i < h.length; i++) {
                out[h[i][0]] = String(h[i][1]);
            }
        } else if (typeof h.forEach === 'function') {
            h.forEach(function (value, name) { out[name] = value; });
        } else {
            for (i in h) {
                if (h.hasOwnProperty(i)) {
                    out[i] = String(h[i]);
                }
            }
        }
        return out;
    }

    function parseHeaders(text) {
        var out = {}, lines = (text || '').split(/\r?\n/);
        for (var i = 0; i < lines.length; i++) {
            var at = lines[i].indexOf(':');
            if (at > 0) {
                out[lines[i].substring(0, at).trim()] = lines[i].substring(at + 1).trim();
            }
        }
        return out;
    }

    // Bodies: text up to maxNetworkBodySize, otherwise only a size and the reason.
    function body(data, contentType) {
        if (data === undefined || data === null) {
            return undefined;
        }
        if (typeof URLSearchParams !== 'undefined' && data instanceof URLSearchParams) {
            data = data.toString();
        }
        if (typeof data !== 'string') {
            return {size: data.size || data.byteLength || 0, noBodyReason: 'cant_read_data'};
        }
        if (contentType && !TEXT.test(contentType)) {
            return {size: data.length, noBodyReason: 'unsupported_content_type'};
        }
        if (data.length > maxBody) {
            return {size: data.length, noBodyReason: 'size_too_large'};
        }
        return {size: data.length, body: data};
    }

    function report(id, stage, request, extra) {
        var data = {stage: stage, url: request.url, method: request.method, headers: request.headers, body: request.body,
            timing: request.timing};
        for (var k in extra) {
            data[k] = extra[k];
        }
        post({source: 'network', sequence: id, data: data});
    }

    function finish(id, request, status, statusText, responseHeaders, responseBody) {
        report(id, status >= 200 && status < 400 ? 'complete' : 'error', request,
            {headers: responseHeaders, body: responseBody, attributes: {status: status, statusText: statusText}});
    }

    if (window.fetch) {
        var originalFetch = window.fetch;
        window.fetch = function (input, init) {
            var id = uuid(), isRequest = input && typeof input === 'object' && input.url;
            init = init || {};
            var request = {url: absolute(isRequest ? input.url : String(input)),
                method: String(init.method || (isRequest && input.method) || 'GET').toUpperCase(),
                headers: headers(init.headers || (isRequest && input.headers)), body: body(init.body), timing: timing()};
            report(id, 'start', request, {});

            return originalFetch.apply(window, arguments).then(function (response) {
                var type = response.headers.get('content-type'), length = +response.headers.get('content-length');
                var done = function (responseBody) {
                    finish(id, request, response.status, response.statusText, headers(response.headers), responseBody);
                };
                if (length > maxBody || (type && !TEXT.test(type))) {
                    done({size: length || 0, noBodyReason: length > maxBody ? 'size_too_large' : 'unsupported_content_type'});
                } else {
                    response.clone().text().then(function (text) { done(body(text, type)); },
                        function () { done({size: 0, noBodyReason: 'cant_read_data'}); });
                }
                return response;
            }, function (error) {
                finish(id, request, 0, String(error && error.message || error), {});
                throw error;
            });
        };
    }

    if (window.XMLHttpRequest) {
        var proto = XMLHttpRequest.prototype, open = proto.open, send = proto.send, setRequestHeader = proto.setRequestHeader;

        proto.open = function (method, url) {
            this.__jalvibex = {url: absolute(url), method: String(method).toUpperCase(), headers: {}};
            return open.apply(this, arguments);
        };

        proto.setRequestHeader = function (name, value) {
            if (this.__jalvibex) {
                this.__jalvibex.headers[name] = String(value);
            }
            return setRequestHeader.apply(this, arguments);
        };

        proto.send = function (data) {
            var xhr = this, request = xhr.__jalvibex, id = uuid();
            if (request) {
                request.body = body(data);
                request.timing = timing();
                report(id, 'start', request, {});
                xhr.addEventListener('loadend', function () {
                    var type = xhr.getResponseHeader('content-type');
                    var text = xhr.responseType === '' || xhr.responseType === 'text' ? xhr.responseText
                        : xhr.responseType === 'json' ? JSON.stringify(xhr.response) : xhr.response;
                    finish(id, request, xhr.status, xhr.statusText || (xhr.status ? '' : 'Request failed'),
                        parseHeaders(xhr.getAllResponseHeaders()), body(text, type));
                });
            }
            return send.apply(this, arguments);
        };
    }
})();
