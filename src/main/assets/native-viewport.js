// The page side of NativeViewport: update(insets) puts the system-bar, cutout and keyboard insets,
// in CSS pixels, on the root element as --native-inset-left, -top, -right and -bottom. The app
// pushes insets only when they change, so at start the current ones come from the bridge.
(function () {
  var viewport = window.__mekhfonNativeViewport = {
    update: function (insets) {
      var style = document.documentElement.style;
      ['left', 'top', 'right', 'bottom'].forEach(function (side) {
        style.setProperty('--native-inset-' + side, (insets[side] || 0) + 'px');
      });
    }
  };
  try {
    viewport.update(JSON.parse(window.AndroidInterface.viewportSnapshot()));
  } catch (e) {}
})();
