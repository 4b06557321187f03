/*
 * Shows a full-screen dialog whose WebView opens the xiaozhi console and injects a polling script
 * that binds the device with an activation code, picks a role, saves, and reads back an MCP
 * endpoint address. A Compose mask or banner tells the user what is happening meanwhile. The code
 * goes into the page baked into the script and is later pushed through window.__xzSetCode. Phases,
 * tap and swipe requests, the endpoint and a finished signal come back through the XiaozhiGuide
 * bridge object. Phases drive the overlay text and three coroutine watchdogs that all end in
 * onFinished, while injectTap and injectSwipe turn tap requests into real MotionEvents.
 */
package com.talleto.launcher.pet

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talleto.launcher.BuildConfig
import java.net.URI
import kotlinx.coroutines.delay

/**
 * Loaded once, when the WebView is created. The script treats the page it lands on as a login page
 * when the path contains login or register, or when a password input is present. In that case it
 * reports register, so the mask lifts and the user can sign in.
 */
private const val GUIDE_START_URL = "https://xiaozhi.me/console/agents"

// 注入控制台页面的自动化脚本：填激活码并按顺序点完绑定/配置/角色/保存，
// 进度、模拟触摸与抓到的 MCP 接入点都经 window.XiaozhiGuide 桥回传
private const val INJECT_JS = """
(function() {
  if (window.__xzGuide) return;
  window.__xzGuide = true;
  var CODE = '__CODE__';
  var bridge = window.XiaozhiGuide || null;
  var filled = false;
  var got = false;
  var flags = { phase: 'r1' };   // 面板内编排阶段：r1 选别的→ext 扩展能力→r2 选vivi→save 保存
  // 阶段上报——一键遮罩的进度文案由这些信号驱动（Kotlin 侧映射中文），lastPhase 去重
  function reportPhase(p) {
    if (flags.lastPhase === p) return;
    flags.lastPhase = p;
    try { if (bridge && bridge.onPhase) bridge.onPhase(p); } catch (e15) {}
  }

  // Kotlin 在**模态框出现时**（codeModal 上报）会再现取一枚新码推进来——
  // 控制台入场推的那枚到「确定」提交时可能已过了一二十秒（Redmi 实测码龄 27s 提交被拒），
  // 模态框现推的码龄只有一两秒。守卫从 flags.addDevice 放宽到 flags.submit：点了确定
  // 之后就锁死不再换码，之前都允许换（换了自动重填，见 filled=false）
  var codeReady = false;
  var codeShownAt = Date.now();
  var filledAt = 0;   // 填码时刻：提交前强制停一拍，给新码推送一个落地窗口
  window.__xzSetCode = function(c) {
    if (flags.submit) return;   // 已点过确定就不回头换码（失败走 90s 自动重试通道）
    CODE = c;
    codeReady = true;
    filled = false;   // 模态框若已被旧码填过，下一轮用新码重填
  };

  function findCodeInput() {
    var list = document.querySelectorAll('input');
    var hit = null, n = 0;
    for (var i = 0; i < list.length; i++) {
      var el = list[i];
      var t = (el.type || '').toLowerCase();
      if (t === 'hidden' || t === 'password' || t === 'email' || el.disabled) continue;
      var sig = (el.placeholder || '') + (el.name || '') + (el.id || '') + (el.getAttribute('aria-label') || '');
      // 搜索类输入框绝不认——角色下拉弹层的「搜索音色」框曾被当成激活码框
      // 误填 6 位码，把音色列表过滤成空、选项一个不渲染（详见 clearVoiceSearch 注释）
      if (/搜索|search/i.test(sig)) continue;
      var byText = /验证码|激活码|设备码|activation|device[-_ ]?code/i.test(sig);
      var byLen = el.maxLength === 6 && (t === '' || t === 'text' || t === 'tel' || t === 'number');
      if (byText || byLen) { hit = el; n++; }
    }
    return (n === 1) ? hit : null;
  }
  function fillCode(el) {
    var setter = Object.getOwnPropertyDescriptor(window.HTMLInputElement.prototype, 'value').set;
    setter.call(el, CODE);
    el.dispatchEvent(new Event('input', {bubbles: true}));
    el.dispatchEvent(new Event('change', {bubbles: true}));
  }
  // 可见性过滤：display:none/visibility:hidden/零尺寸元素一律跳过——
  // 用户实测卡在「配置」弹窗：页面里含「扩展能力」的元素不止 tab 一个（弹窗背后主页面也有），
  // 不过滤会把唯一性判死/点到隐藏元素置 flag 后永不重试
  function visible(el) {
    var st = window.getComputedStyle(el);
    if (st.display === 'none' || st.visibility === 'hidden') return false;
    var r = el.getBoundingClientRect();
    return r.width > 0 && r.height > 0;
  }
  // 按文字找最内层可见元素；多个匹配取 DOM 顺序**最后一个**（弹窗/Modal 都是 portal 挂在
  // body 末尾，最后一个必是当前活跃弹窗里的）。精确匹配优先于含词（防「未命名智能体 ·
  // 配置」弹窗标题抢走列表页「配置」按钮的命中）
  function findTextEl(word) {
    var root = document.body || document.documentElement;
    if (!root || !document.createTreeWalker) return null;
    var walker = document.createTreeWalker(root, NodeFilter.SHOW_TEXT, null);
    var nd, lastExact = null, lastIncl = null;
    while ((nd = walker.nextNode())) {
      var v = (nd.nodeValue || '').replace(/\s+/g, '');
      if (v.length > 16 || v.indexOf(word) < 0) continue;
      var el = nd.parentElement;
      if (!el || !visible(el)) continue;
      if (v === word) lastExact = el; else lastIncl = el;
    }
    return lastExact || lastIncl;
  }
  // 沉底官方悬浮的「取消/保存」（用户实测它们错位盖住「扩展能力」tab）：z-index=-1
  // 沉到内容底下=视觉消失，但元素保留——选完角色后程序还要点「保存」
  function sinkBtn(word) {
    var el = findTextEl(word);
    if (!el) return;
    var top = el;
    for (var k = 0; k < 5 && top.parentElement; k++) {
      var p = top.parentElement;
      var pt = (p.textContent || '').replace(/\s+/g, '');
      if (pt === word && visible(p)) top = p; else break;
    }
    top.style.zIndex = '-1';
  }
  function findClickTarget(word) {
    // 第一级：[role="tab"]（弹窗选项卡，页面上几乎不会有第二个同名 tab），唯一命中即返回
    var list = document.querySelectorAll('[role="tab"]');
    var exact = null, en = 0, incl = null, inn = 0;
    for (var i = 0; i < list.length; i++) {
      if (!visible(list[i])) continue;
      var txt = (list[i].textContent || '').replace(/\s+/g, '');
      if (!txt || txt.length > 16) continue;
      if (txt === word) { exact = list[i]; en++; }
      else if (txt.indexOf(word) >= 0) { incl = list[i]; inn++; }
    }
    if (en === 1) return exact;
    if (inn === 1) return incl;
    // 第二级：按文字找弹窗里的最内层元素（取最后一个）——旧版把 button/a
    // 唯一命中排在前面，结果点到弹窗背后主页面同名的「扩展能力」入口，点了没反应还置了
    // flag 永不重试=卡死
    var byText = findTextEl(word);
    if (byText) return byText;
    // 第三级：button/[role=button]/a 全页唯一命中才点（前两级都没找到时的保守兜底）
    list = document.querySelectorAll('button, [role="button"], a');
    exact = null; en = 0; incl = null; inn = 0;
    for (var j = 0; j < list.length; j++) {
      if (!visible(list[j])) continue;
      // 图标按钮（官方「复制」）的文字在 aria-label/title 属性里，一并参与匹配
      var t2 = ((list[j].textContent || '') + ' ' + (list[j].getAttribute('aria-label') || '')
        + ' ' + (list[j].getAttribute('title') || '') + ' ' + (list[j].value || '')).replace(/\s+/g, '');
      if (!t2 || t2.length > 16) continue;
      if (t2 === word) { exact = list[j]; en++; }
      else if (t2.indexOf(word) >= 0) { incl = list[j]; inn++; }
    }
    if (en === 1) return exact;
    if (inn === 1) return incl;
    return null;
  }
  // 配置面板是否在场：官方面板里的「角色/扩展能力」选项卡可见即在场。不用
  // [role="dialog"] 作唯一判据（官方弹窗结构随版本变，role 不一定在），tab 在场是最硬的
  // 信号——面板一关 tab 就没了。用于杜绝「面板关了状态机还对着列表页乱点」
  var panelOpen = function () {
    var ts = document.querySelectorAll('[role="tab"]');
    for (var i = 0; i < ts.length; i++) {
      if (!visible(ts[i])) continue;
      var tt = (ts[i].textContent || '').replace(/\s+/g, '');
      if (tt.length <= 8 && (tt.indexOf('角色') >= 0 || tt.indexOf('扩展能力') >= 0)) return true;
    }
    return !!document.querySelector('[role="dialog"]');
  };
  // 真实指针序列点击（日志实锤：官方是 shadcn/Radix 组件，裸 el.click() 它不认——
  // flags.extend 置了 true 选项卡却没切换）。完整派发 pointerdown→mousedown→pointerup→
  // mouseup→click，坐标取元素中心
  function hardClick(el) {
    var r = el.getBoundingClientRect();
    var x = r.left + r.width / 2, y = r.top + r.height / 2;
    // detail:1：合成事件缺省 detail=0，真点击=1——官方可能借它过滤脚本点击
    var o = {bubbles: true, cancelable: true, view: window, clientX: x, clientY: y, button: 0, detail: 1};
    try {
      el.dispatchEvent(new PointerEvent('pointerdown', Object.assign({pointerId: 1, isPrimary: true, pointerType: 'mouse'}, o)));
      el.dispatchEvent(new MouseEvent('mousedown', o));
      el.dispatchEvent(new PointerEvent('pointerup', Object.assign({pointerId: 1, isPrimary: true, pointerType: 'mouse'}, o)));
      el.dispatchEvent(new MouseEvent('mouseup', o));
    } catch (e4) {}
    el.dispatchEvent(new MouseEvent('click', o));
  }
  var clickedAt = {};
  var retryN = {};
  var lastRc = null;   // 最近一次 reactClick 命中的处理器类型（探针 rck 字段）
  // React 内部直调：从元素上摸出 __reactProps 开头的内部键直接调它的 onClick——绕过
  // DOM 事件系统（日志实锤 shadcn/Radix 组件连完整指针序列都不吃时的终极手段）
  function reactClick(el) {
    try {
      var k = Object.keys(el).find(function(x){ return x.indexOf('__reactProps' + String.fromCharCode(36)) === 0; });
      if (k && el[k]) {
        // Radix TabsTrigger 新版激活入口是 onPointerDown（检查 button===0 且非 ctrl）
        var pa = {preventDefault: function(){}, stopPropagation: function(){}, target: el, currentTarget: el, button: 0, ctrlKey: false, detail: 1, pointerId: 1, isPrimary: true, pointerType: 'mouse'};
        if (typeof el[k].onPointerDown === 'function') { el[k].onPointerDown(pa); lastRc = 'pointerdown'; return true; }
        var arg = {preventDefault: function(){}, stopPropagation: function(){}, target: el, currentTarget: el, detail: 1};
        if (typeof el[k].onClick === 'function') { el[k].onClick(arg); lastRc = 'click'; return true; }
        // Radix TabsTrigger 键盘激活：onKeyDown 检查 event.key==='Enter' 或空格
        var ka = {preventDefault: function(){}, stopPropagation: function(){}, target: el, currentTarget: el, key: 'Enter', button: 0, ctrlKey: false, detail: 1};
        if (typeof el[k].onKeyDown === 'function') { el[k].onKeyDown(ka); lastRc = 'keydown'; return true; }
        // Radix TabsTrigger 老版鼠标激活：onMouseDown 检查 event.button===0
        if (typeof el[k].onMouseDown === 'function') { el[k].onMouseDown(ka); lastRc = 'mousedown'; return true; }
      }
    } catch (e6) {}
    lastRc = 'none';
    return false;
  }
  // 键盘合成激活：真 keydown 走 React 合成事件链（handler 拿到完整合成事件对象，
  // 比手捏对象直调稳）；Radix 组件监听 Enter 激活选项卡
  function keyClick(el) {
    try {
      el.focus();
      el.dispatchEvent(new KeyboardEvent('keydown', {key: 'Enter', code: 'Enter', bubbles: true, cancelable: true}));
      el.dispatchEvent(new KeyboardEvent('keyup', {key: 'Enter', code: 'Enter', bubbles: true, cancelable: true}));
      return true;
    } catch (e7) { return false; }
  }
  function tryClick(key, word, armed, phase) {
    if (flags[key] || !armed) return;
    var el = findClickTarget(word);
    // 主点击走模拟触摸（真实 MotionEvent），点不出去自动退化（tapBest）
    if (el && tapBest(key, el)) { flags[key] = true; clickedAt[key] = Date.now(); if (phase) reportPhase(phase); }
  }
  // 模拟触摸点击（用户定稿：选角色/保存必须是模拟点击）：不走 JS 合成事件
  // （isTrusted=false，官方 React 偶发不吃，2s/3s 静默都救不回来），而是把目标中心
  // 坐标交给 App，Kotlin 往 WebView 注入真实 MotionEvent（DOWN→80ms→UP），与手指
  // 触摸完全同级。目标滚出视口时先滚到屏幕中间、本轮不点（下一轮坐标就位再点）
  function tapEl(el) {
    if (!el) return false;
    var r = el.getBoundingClientRect();
    if (r.width <= 0 || r.height <= 0) return false;
    var iw = window.innerWidth, ih = window.innerHeight;
    if (r.left < 0 || r.top < 0 || r.right > iw || r.bottom > ih) {
      try { el.scrollIntoView({block: 'center', behavior: 'instant'}); } catch (e14) {}
      return false;
    }
    if (!bridge || !bridge.tapAt) return false;
    bridge.tapAt(Math.round(r.left + r.width / 2), Math.round(r.top + r.height / 2), iw);
    return true;
  }
  // 统一点击入口：模拟触摸优先；同一目标连 3 轮都点不出去（被固定弹窗
  // 挤出视口、页面又滚不动）后退回合成点击——宁可退化也绝不卡死。key 用于失败计数
  function tapBest(key, el) {
    if (!el) return false;
    if (tapEl(el)) return true;
    retryN[key] = (retryN[key] || 0) + 1;
    if (retryN[key] >= 3) { hardClick(el); return true; }
    return false;
  }
  // 模拟上滑手势（用户定稿加密节奏）：进扩展能力界面连续滑 3 次（阶段a）
  // 露出「MCP接入点」展开框，点开后再次连续滑 3 次（阶段b）露出连接和「显示」——
  // 滑动无副作用，多滑保险。真触摸滑动注入（与手指滑动同级），大屏内容本就可见、
  // 滑不动也无害，天然自适应。每段最多 3 次、1.2s 防抖（比旧版 2s 更紧凑）
  function swipeUpOnce(stage) {
    var key = 'sw' + stage;
    if ((retryN[key] || 0) >= 3) return false;
    if (clickedAt.sw && Date.now() - clickedAt.sw < 1200) return false;
    if (!bridge || !bridge.swipeAt) return false;
    retryN[key] = (retryN[key] || 0) + 1;
    clickedAt.sw = Date.now();
    var iw = window.innerWidth, ih = window.innerHeight;
    bridge.swipeAt(Math.round(iw / 2), Math.round(ih * 0.68), Math.round(iw / 2), Math.round(ih * 0.32), iw);
    return true;
  }
  // 目标完整在视口内才点；在折叠区外先上滑露出它，滑动后下一轮坐标就位再点
  function revealAndTap(key, el) {
    if (!el) return false;
    var r = el.getBoundingClientRect();
    var inView = r.width > 0 && r.height > 0 && r.top >= 0 && r.left >= 0
      && r.bottom <= window.innerHeight && r.right <= window.innerWidth;
    if (inView) return tapBest(key, el);
    try { el.scrollIntoView({block: 'center', behavior: 'instant'}); } catch (e22) {}
    swipeUpOnce('a');
    return false;
  }
  // 找「页面上从上到下第一个智能体」的配置按钮（用户拍板+真页验证）：
  // 绑定设备每次都会新建智能体、最新的排在最上面，所以第一个智能体就是本次宠物绑定
  // 的那个。先按卡片标题（h2/h3）从上到下取第一张卡，在卡内找「配置」按钮；标题法
  // 失败再退全页文本节点取第一个可见「配置」。旧逻辑取最后一个匹配=最下面的老卡片
  // （真页 3 卡验证：旧方案选中 34 分钟前的 vivi 老卡，新方案选中 13 分钟前的新卡），
  // 绝不再用最后一个匹配
  function findFirstAgentConfig() {
    var root = document.body;
    if (!root || !document.createTreeWalker) return null;
    var heads = root.querySelectorAll('h1, h2, h3');
    var card = null;
    for (var i = 0; i < heads.length; i++) {
      var ht = (heads[i].textContent || '').replace(/\s+/g, '');
      if (!ht || ht === '智能体') continue;   // 跳过页面大标题
      var hr = heads[i].getBoundingClientRect();
      if (hr.width <= 0 || hr.height <= 0) continue;
      card = heads[i];
      break;
    }
    if (card) {
      var up = card;
      for (var u = 0; u < 8 && up; u++) {
        var bts = up.querySelectorAll('button, [role="button"], a');
        for (var b = 0; b < bts.length; b++) {
          var bt = ((bts[b].textContent || '') + (bts[b].getAttribute('aria-label') || '')).replace(/\s+/g, '');
          if (bt === '配置' && visible(bts[b])) return bts[b];
        }
        up = up.parentElement;
      }
    }
    // 兜底：全页第一个可见的「配置」文本按钮（仍然最上面优先，绝不拿最后一个）
    var wk = document.createTreeWalker(root, NodeFilter.SHOW_TEXT, null);
    var nd;
    while ((nd = wk.nextNode())) {
      var v = (nd.nodeValue || '').replace(/\s+/g, '');
      if (v !== '配置') continue;
      var el = nd.parentElement;
      if (!el || !visible(el)) continue;
      var up2 = el, isBtn = false;
      for (var k = 0; k < 5 && up2; k++) {
        if (up2.tagName === 'BUTTON' || up2.tagName === 'A'
          || (up2.getAttribute && up2.getAttribute('role') === 'button')) { isBtn = true; break; }
        up2 = up2.parentElement;
      }
      if (isBtn) return el;
    }
    return null;
  }
  // ---- 角色步 DOM 工具----
  // 严格可见性：官方 Radix Select 会在 DOM 里常驻一个 1x1 的原生 select（表单提交用），
  // 它的「内测·vivi」option 文本一直都在——普通 visible() 认 1x1 也算可见，必须加尺寸门槛
  // ---- 第二轮开面板工具（用户纠正）----
  // 配置按钮就在智能体卡片左下角，第一轮 findClickTarget('配置') 本来就能点中，直接照搬它的点法；
  // 「先点...再进菜单找配置」那套是错误假设，已撤销
  function visibleBox(el) {
    var st = window.getComputedStyle(el);
    if (st.display === 'none' || st.visibility === 'hidden') return false;
    var r = el.getBoundingClientRect();
    return r.width >= 20 && r.height >= 12;
  }
  // 下拉列表是否真的展开了（Radix 展开时往 body 末尾挂 popper 容器 + role=listbox），
  // 且容器里确实有选项才算数
  function openList() {
    var lbs = document.querySelectorAll('[role="listbox"],[data-radix-popper-content-wrapper]');
    for (var i = lbs.length - 1; i >= 0; i--) {
      if (!visibleBox(lbs[i])) continue;
      if (lbs[i].querySelector('[role="option"],li,[data-value]')) return lbs[i];
    }
    return null;
  }
  // 在「已展开」的列表里挑选项：优先含 vivi 文本，找不到按用户口述取第三项
  // （第一项湾湾小何、第三项内测·vivi）。列表没展开一律返回 null——绝不退化成全页扫
  // vivi 文本（全页扫命中隐藏原生 select 里的常驻 vivi 文本，下拉没开就点保存收摊）
  function findViviOption() {
    var lb = openList();
    if (!lb) return null;
    var opts = lb.querySelectorAll('[role="option"]');
    if (!opts.length) opts = lb.querySelectorAll('li,[data-value]');
    var best = null, third = null, n = 0;
    for (var i = 0; i < opts.length; i++) {
      var o = opts[i];
      if (!visibleBox(o)) continue;
      n++;
      if (n === 3) third = o;
      var t = (o.textContent || '').replace(/\s+/g, '');
      if (t.length <= 16 && t.toLowerCase().indexOf('vivi') >= 0) best = o;
    }
    return best || third;
  }
  // （旧两跳的「先选别的角色激活表单」已退役——其根因是配置错卡片，
  // 新面板单跳选 vivi 就是真变更；r1/r2 现在都直接选 vivi，少一次开关交互少一类故障）
  // 三层选选项兜底——不再假设选项的元素类型与渲染方式：
  // ① activePopper/popperOptionByText：可见弹层容器内按文字找最内层元素（新版弹层可能
  //    不带 role=option/li/data-value，openList 因此失明）；
  // ② findVisibleOptionByText（上方）：全文档可见文本扫描；
  // ③ setHiddenSelectToVivi：**隐藏原生 select 直设**——移动端页面的常见实现是「点触发钮
  //    = 动态创建隐藏 select 并弹系统原生选择器」，选项永远不进 DOM（23:01 实锤：三招轮换
  //    13 次全部失败、vl 永远空，但用户肉眼能看到选项列表）。对它点是无用的，正解是与
  //    fillCode 同一技术：原生 setter 设值 + 派发 change，React 表单状态随即更新
  function activePopper() {
    var ps = document.querySelectorAll('[data-radix-popper-content-wrapper],[role="listbox"]');
    for (var ip = ps.length - 1; ip >= 0; ip--) {
      if (visibleBox(ps[ip])) return ps[ip];
    }
    return null;
  }
  function popperOptionByText(word) {
    var p = activePopper();
    if (!p) return null;
    var all = p.querySelectorAll('*');
    var best = null;
    for (var ip2 = 0; ip2 < all.length; ip2++) {
      var o = all[ip2];
      if (!visibleBox(o)) continue;
      var t = (o.textContent || '').replace(/\s+/g, '');
      if (!t || t.length > 16) continue;
      if (t.toLowerCase().indexOf(word) >= 0) best = o;   // 文档序最后一个 = 最内层叶子
    }
    return best;
  }
  function findVisibleOptionByText(word) {
    var opts = document.querySelectorAll('[role="option"], li, [data-value]');
    var best = null;
    for (var i = 0; i < opts.length; i++) {
      var o = opts[i];
      if (!visibleBox(o)) continue;
      var t = (o.textContent || '').replace(/\s+/g, '');
      if (!t || t.length > 16) continue;
      if (t.toLowerCase().indexOf(word) >= 0) best = o;
    }
    return best;
  }
  function setHiddenSelectToVivi() {
    var sels = document.querySelectorAll('select');
    for (var is2 = 0; is2 < sels.length; is2++) {
      var s = sels[is2];
      var ops = s.options || [];
      for (var io = 0; io < ops.length; io++) {
        var ot = (ops[io].textContent || '').replace(/\s+/g, '');
        if (ot.length <= 16 && ot.toLowerCase().indexOf('vivi') >= 0) {
          if (s.selectedIndex === io) return 'already';
          var setter = Object.getOwnPropertyDescriptor(window.HTMLSelectElement.prototype, 'value').set;
          setter.call(s, ops[io].value);
          s.dispatchEvent(new Event('input', {bubbles: true}));
          s.dispatchEvent(new Event('change', {bubbles: true}));
          return 'set';
        }
      }
    }
    return null;
  }
  // 清空「搜索音色」框里的残留过滤文本（自愈）。角色下拉弹层顶部有搜索框，
  // 一旦有文本（本 bug 里躺着误填的激活码），音色列表被过滤成空——一个 option 都不渲染，
  // openList 判空、三层找选项全落空，程序只会无限重开下拉（23:19 实锤：框里 513516、
  // 列表显示「没有匹配的音色」、13 次开列表后 45s 转人工）。清空用原生 setter +
  // input/change 事件驱动 React 受控输入（与 fillCode 同技术），React 状态随即恢复、
  // 列表重新渲染全部音色。返回 true=本轮清了脏框（调用方本轮别再动作，等重渲染）
  function clearVoiceSearch() {
    var ins = document.querySelectorAll('input');
    for (var i9 = 0; i9 < ins.length; i9++) {
      var e9 = ins[i9];
      var sg9 = ((e9.placeholder || '') + (e9.getAttribute('aria-label') || '')).replace(/\s+/g, '');
      if (!sg9) continue;
      var inPopper = false;
      try { inPopper = !!(e9.closest && e9.closest('[role="listbox"],[data-radix-popper-content-wrapper]')); } catch (e91) {}
      if (!(sg9.indexOf('搜索音色') >= 0 || (inPopper && /搜索|search/i.test(sg9)))) continue;
      if (!visibleBox(e9)) continue;
      if (!(e9.value || '').length) continue;
      var setter9 = Object.getOwnPropertyDescriptor(window.HTMLInputElement.prototype, 'value').set;
      setter9.call(e9, '');
      e9.dispatchEvent(new Event('input', {bubbles: true}));
      e9.dispatchEvent(new Event('change', {bubbles: true}));
      return true;
    }
    return false;
  }
  // 角色下拉的触发按钮：弹窗里真实可见的 combobox/haspopup/select 里，取「普通话」文本之后
  // 最近的那个（语言下拉自己是它的祖先/内部元素，不算"之后"，天然跳过）；没锚点兜底取最后一个
  function roleTrigger() {
    var dlgEl = document.querySelector('[role="dialog"]') || document.body;
    // 整个配置面板里 aria-haspopup="listbox" 的触发钮只有「角色」一个
    // （语言/知识库下拉都是 combobox/hop=-，探针 bx 清单实锤）——直接取它。旧的普通话
    // 文本锚点链路任何一环失灵就返回 null，r1 分支全部条件落空、一个点击都不发，
    // 状态机整体冻结到看门狗杀面板（20:37 实锤），故退居兜底
    var lbOnly = dlgEl.querySelectorAll('[aria-haspopup="listbox"]');
    for (var ri = 0; ri < lbOnly.length; ri++) {
      if (visibleBox(lbOnly[ri])) return lbOnly[ri];
    }
    var all = dlgEl.querySelectorAll('[role="combobox"],[aria-haspopup="listbox"],[aria-haspopup="menu"],select');
    var boxes = [];
    for (var i = 0; i < all.length; i++) {
      if (!visibleBox(all[i])) continue;
      // 排除「知识库」下拉——r2 刚从扩展能力切回时角色页还没激活（角色下拉
      // 隐藏不可见），而扩展能力页的知识库下拉可见，旧锚定把它当成角色下拉，用户实测
      // 一直点知识库卡死。控件自身或近层容器带「知识库」字样的一律不要
      var tx = ((all[i].textContent || '') + ' ' + (all[i].getAttribute('aria-label') || '')).replace(/\s+/g, '');
      var anc = all[i], bad = tx.indexOf('知识库') >= 0;
      for (var u = 0; u < 3 && anc && !bad; u++) {
        var at = (anc.textContent || '').replace(/\s+/g, '');
        if (at.indexOf('知识库') >= 0 && at.length < 60) bad = true;
        anc = anc.parentElement;
      }
      if (bad) continue;
      boxes.push(all[i]);
    }
    if (!boxes.length) return null;
    if (boxes.length === 1) return boxes[0];
    var puEl = null;
    var wk = document.createTreeWalker(dlgEl, NodeFilter.SHOW_TEXT, null), nd;
    while ((nd = wk.nextNode())) {
      if ((nd.nodeValue || '').replace(/\s+/g, '').indexOf('普通话') < 0) continue;
      var p = nd.parentElement;
      if (!p || !visibleBox(p)) continue;
      if (!puEl || (puEl.compareDocumentPosition(p) & 4)) puEl = p;
    }
    var hit = null;
    if (puEl) {
      for (var b = 0; b < boxes.length; b++) {
        if (!(puEl.compareDocumentPosition(boxes[b]) & 4)) continue;   // 4=排在普通话之后
        if (!hit || (boxes[b].compareDocumentPosition(hit) & 4)) hit = boxes[b];
      }
    }
    // 删掉 boxes[last] 兜底——普通话锚点不在时（角色页还没激活等）宁可返回
    // null 也不能随手抓最后一个可见下拉（那正是知识库）
    return hit;
  }
  // 读角色下拉当前显示值：Radix trigger 的 textContent 就是当前选中项文本；
  // 原生 select 取选中项。保存前用它校验「值真的变成 vivi 了没」
  function roleValue() {
    var tg = roleTrigger();
    if (!tg) return '';
    if (tg.tagName === 'SELECT') {
      var op = tg.options ? tg.options[tg.selectedIndex] : null;
      return op ? (op.textContent || '').replace(/\s+/g, '') : (tg.value || '');
    }
    return (tg.textContent || '').replace(/\s+/g, '');
  }
  // 排障探针：把角色步的控件实况捞出来——候选触发控件清单 + 展开的列表 +
  // 全页含 vivi 文本的元素位置（是否在原生 select 里、是否可见）。再翻车一眼定位
  function probeRole() {
    var dlgEl = document.querySelector('[role="dialog"]') || document.body;
    var all = dlgEl.querySelectorAll('[role="combobox"],[aria-haspopup="listbox"],[aria-haspopup="menu"],select');
    var bx = [];
    for (var i = 0; i < all.length && bx.length < 8; i++) {
      var e = all[i], r = e.getBoundingClientRect();
      bx.push(e.tagName + '/' + (e.getAttribute('role') || '-') + '/hop=' + (e.getAttribute('aria-haspopup') || '-')
        + '/' + Math.round(r.width) + 'x' + Math.round(r.height) + '/v' + (visibleBox(e) ? 1 : 0)
        + '/' + ((e.textContent || e.value || '').replace(/\s+/g, '').slice(0, 8)));
    }
    var vl = [];
    var wk = document.createTreeWalker(dlgEl, NodeFilter.SHOW_TEXT, null), nd;
    while ((nd = wk.nextNode())) {
      if ((nd.nodeValue || '').toLowerCase().indexOf('vivi') < 0) continue;
      var p = nd.parentElement;
      if (!p || vl.length >= 4) continue;
      var pr = p.getBoundingClientRect();
      vl.push(p.tagName + '/v' + (visibleBox(p) ? 1 : 0) + '/' + Math.round(pr.width) + 'x' + Math.round(pr.height)
        + '/inSel' + (p.closest && p.closest('select') ? 1 : 0));
    }
    var lb = openList();
    var rv = '';
    try { rv = roleValue(); } catch (e11) {}
    // 各选项卡激活态实况（官方 tab 的 data-state），排障一眼看出切到哪页了
    var tb = [];
    var ts0 = document.querySelectorAll('[role="tab"]');
    for (var i0 = 0; i0 < ts0.length && tb.length < 6; i0++) {
      if (!visible(ts0[i0])) continue;
      tb.push(((ts0[i0].textContent || '').replace(/\s+/g, '').slice(0, 6))
        + ':' + (ts0[i0].getAttribute('data-state') || ts0[i0].getAttribute('aria-selected') || '-'));
    }
    return { bx: bx, lb: lb ? (lb.tagName + '/' + (lb.getAttribute('role') || '-')) : '-', vl: vl, val: rv,
      tb: tb.join(','),
      ph: flags.phase || 'r1',
      pd: flags.pickDone ? Math.round((Date.now() - flags.pickDone) / 100) / 10 + 's' : '-',
      sv: flags.saveTries || 0 };
  }

  setInterval(function() {
    try {
      // 只排除注册/登录页（短信验证码框所在页面，绝不能碰）；添加设备是 Modal（URL 不变）
      var isLoginPage = /login|register/i.test(location.pathname);
      // 登录页不只看 URL——官方是 SPA，未登录直接开 /console/agents 可能在同一路径下
      // 渲染登录表单（URL 不变），遮罩会永远不放开。补一个密码框探测兜底
      var hasPwd = false;
      try { hasPwd = !!document.querySelector('input[type=password]'); } catch (e16) {}
      // 页面状态上报（register=登录/注册页 / console=控制台），Kotlin 侧据此开/关一键遮罩
      if (isLoginPage || hasPwd) reportPhase('register');
      else if (!panelOpen()) reportPhase('console');
      // 现取码兜底：Kotlin 20s 还没推来（取码网络失败等）就退回用面板自带的老码
      if (!codeReady && CODE && Date.now() - codeShownAt > 20000) codeReady = true;
      // 不再沉底官方「取消/保存」：弹窗高度修复后按钮回到底部不挡选项卡，
      // 而且选完角色还要点「保存」，压着没法点
      // ---- 填码+点添加（重做，用户拍板「码填进去就点添加」）----
      // 弹窗取最后一个（portal 挂 body 末尾，最后一个是当前活跃弹窗）
      // 关键修复：填码只做「绑定提交之前」的添加设备阶段。曾因提交后配置
      // 面板里的弹层「搜索音色」框是面板内唯一可见 input，被下面「唯一可见输入框」兜底
      // 当成激活码框填入（23:19 实锤：搜索被过滤成空列表、角色选项一个不渲染、45s 转人工）
      var canFill = !flags.submit && !isLoginPage;
      var dlgsA = document.querySelectorAll('[role="dialog"]');
      var dlgA = dlgsA.length ? dlgsA[dlgsA.length - 1] : null;
      // 填码目标：激活码签名输入框优先；签名找不到（官方改属性）→弹窗内**唯一可见**文本输入框也认
      var codeElRaw = canFill ? findCodeInput() : null;
      if (!codeElRaw && dlgA && canFill && flags.addDevice) {
        var insA = dlgA.querySelectorAll('input');
        var candA = null, nA = 0;
        for (var ia = 0; ia < insA.length; ia++) {
          var ta = (insA[ia].type || '').toLowerCase();
          if (ta === 'hidden' || ta === 'password' || ta === 'email' || insA[ia].disabled) continue;
          // 搜索类输入框绝不认（音色搜索框曾被填码）
          var sgA = (insA[ia].placeholder || '') + (insA[ia].getAttribute('aria-label') || '');
          if (/搜索|search/i.test(sgA)) continue;
          var ra = insA[ia].getBoundingClientRect();
          if (ra.width <= 0 || ra.height <= 0) continue;
          candA = insA[ia]; nA++;
        }
        if (nA === 1) codeElRaw = candA;
      }
      if (codeElRaw && !flags.codeModal) { flags.codeModal = true; reportPhase('codeModal'); }
      var codeEl = (codeElRaw && CODE && codeReady) ? codeElRaw : null;
      if (codeEl && (!filled || codeEl.value === '') && codeEl.value !== CODE) {
        fillCode(codeEl);
        filled = true;
        filledAt = Date.now();
      }
      // 弹窗无输入框（202px 小弹窗实测）：自动点「输入激活码/手动添加」类切换钮（一次性），
      // 切出输入框后下一轮正常填码
      if (flags.addDevice && !filled && !flags.codeToggle && dlgA && !dlgA.querySelector('input')) {
        var btsM = dlgA.querySelectorAll('button, [role="button"], a, [role="tab"], li, div[onclick]');
        for (var bm = 0; bm < btsM.length; bm++) {
          var tm = (btsM[bm].textContent || '').replace(/\s+/g, '');
          if (!tm || tm.length > 12) continue;
          if (tm.indexOf('激活码') < 0 && tm.indexOf('输入') < 0 && tm.indexOf('手动') < 0) continue;
          if (tapBest('codeToggle', btsM[bm])) { flags.codeToggle = true; reportPhase('codeToggle'); break; }
        }
      }
      // 自动点击序列（顺序=用户定稿）：添加设备→确定/添加→开始使用→配置→扩展能力→角色→选 vivi→保存
      tryClick('addDevice', '添加设备', CODE && codeReady && !isLoginPage, 'addDevice');
      // 用户拍板：添加设备弹窗开着≥2s 就**持续**点「添加/确定」——码是程序填的还是
      // 主人手填的都认。旧逻辑被 15s 兜底置的 flags.submit 挡住后永远不再点（主人手填完僵死
      // 实锤）。弹窗输入框有值时点中即收手并放行链式武装；没值时的点击（关错误框/误点）不收手、
      // 也不放行。填码后停 1.3s 再点（给现取码推送一个落地重填窗口）
      if (flags.addDevice && !flags.submitClicked && !isLoginPage
        && clickedAt.addDevice && Date.now() - clickedAt.addDevice > 2000
        && (!clickedAt.submit || Date.now() - clickedAt.submit > 2500)
        && (filledAt === 0 || Date.now() - filledAt > 1300)) {
        var anyVal = false;
        if (dlgA) {
          var insV = dlgA.querySelectorAll('input');
          for (var iv = 0; iv < insV.length; iv++) {
            if ((insV[iv].value || '').length >= 4) { anyVal = true; break; }
          }
        }
        var okWords = ['添加', '确定', '确认', '提交', '绑定'];
        for (var ow2 = 0; ow2 < okWords.length; ow2++) {
          var okBtn = findClickTarget(okWords[ow2]);
          if (!okBtn) continue;
          if (tapBest('submit', okBtn)) {
            clickedAt.submit = Date.now();
            reportPhase('submit');
            if (anyVal) { flags.submit = true; flags.submitClicked = true; }
            break;
          }
        }
      }
      // 链式武装（用户定规：必须按顺序来，不能跳过前面的执行后面的）——
      // 确定要等「添加设备」点过，开始使用要等「确定」，配置要等「开始使用」，扩展能力要等「配置」。
      // 老用户后台已有智能体时也一样从添加设备走起，不许直接点配置抄近路
      // （定稿：一键面板必带激活码，永远走完整绑定流程，不存在空码抄近路）
      var armedSubmit = flags.addDevice;
      var armedStart = flags.submit;
      var armedConfig = flags.start;
      // 老用户兜底：添加设备点开 15 秒既没填上码也没点中确定（官方可能直接提示了别的），放行防止卡死
      if (flags.addDevice && !flags.submit && clickedAt.addDevice && Date.now() - clickedAt.addDevice > 15000) {
        flags.submit = true;
      }
      // 添加设备点过 8s 还没填上码（官方偶发不吃合成点击——用户实测卡在添加
      // 设备无动静），模拟触摸补一刀，最多 2 次
      if (flags.addDevice && !flags.submit && !filled && clickedAt.addDevice
        && Date.now() - clickedAt.addDevice > 8000 && (flags.addRetry || 0) < 2
        && Date.now() - (clickedAt.addRetry || 0) > 3000) {
        var adEl = findClickTarget('添加设备');
        if (tapEl(adEl)) { flags.addRetry = (flags.addRetry || 0) + 1; clickedAt.addRetry = Date.now(); }
      }
      tryClick('start', '开始使用', armedStart, 'start');
      // 用户纠正：配置按钮就在智能体卡片左下角
      // 配置面板只开一次（删掉「第二轮重开面板」机制）
      // 必须点「从上到下第一个智能体」的「配置」——绑定每次新建智能体
      // 且最新在最上面，旧逻辑取最后一个匹配=配置到最下面的老卡，宠物绑的新智能体
      // 从未被配置。找不到就不点（下一轮重试），绝不退回最后一个匹配的老逻辑
      if (!flags.config && armedConfig) {
        var cfgEl = findFirstAgentConfig();
        if (cfgEl && tapBest('config', cfgEl)) { flags.config = true; clickedAt.config = Date.now(); reportPhase('config'); }
      }
      // （撤销了这里的两段式菜单导航：配置按钮就在智能体卡片左下角，
      // 第二轮直接用与第一轮相同的 findClickTarget('配置')）
      // 面板在场判定：第一轮保存成功后官方面板会自动关闭，若状态机仍按「面板
      // 开着」的逻辑继续找下拉/找保存，就会点到列表页上的无关元素——用户实测表现为连点了
      // 智能体卡片上的「...」六次。所以对面板内元素的一切点击都要求面板在场（panelOpen）
      var pOpen = panelOpen();
      if (pOpen) flags.dlgSeen = true;

      // ===== 角色与扩展能力编排（用户定稿「两跳变更」）=====
      // 根因（用户第三轮实测定位）：面板打开时角色框显示的 vivi 只是官方表单的展示
      // 表象，内部表单值仍是默认——直接保存、或对已显示的 vivi 无变更点选再保存，
      // 提交的都是内部默认值，所以「显示 vivi 却怎么都改不上」。用户定稿两跳法：
      // 先真实把角色改成「别的选项」（第一跳真变更，激活内部表单状态）→ 停 3s →
      // 切「扩展能力」抓接入点 → 回「角色」真实选「内测·vivi」（第二跳真变更）→
      // 停 3s → 模拟点击保存。两跳都是真点击，保存提交的必是 vivi
      if (pOpen && !flags.done) {
        var ph = flags.phase || 'r1';
        if (!flags.roleHelp) reportPhase(ph);   // 面板内编排阶段一变，下一轮上报就跟着变（lastPhase 去重）
        var valOk = roleValue().toLowerCase().indexOf('vivi') >= 0;
        var sb = findClickTarget('保存');
        var tgEl = roleTrigger();
        var lbNow = openList();
        var now2 = Date.now();
        // 阶段进度时钟——phAt 记当前阶段进入时刻，45s 无进展转人工协助（roleHelp：
        // Kotlin 放开遮罩浮出横幅「请把角色选成内测·vivi」，程序停手只盯值），选好自动继续。
        // 结构性杜绝「同一状态静默冻结到总看门狗杀面板」（20:37 实锤：角色步冻 3 分半，
        // 绑定成了但角色/MCP 全没配）
        if (!flags.phAt || flags.phPh !== ph) { flags.phPh = ph; flags.phAt = now2; flags.dropTaps = 0; flags.lbSeenAt = 0; }
        // 列表在场时刻：检测到列表起 600ms 内不点选项——弹层有入场动画，
        // 动画期读到的坐标是漂移的，点上去等于点空、列表跟着关闭，就变成无限重开下拉
        if (lbNow) { if (!flags.lbSeenAt) flags.lbSeenAt = now2; } else { flags.lbSeenAt = 0; }
        // 值已是 vivi = 真变更已存在（程序点中的、或人工在协助窗口选的，都算数）：
        // r1→直接进扩展能力，r2→直接保存
        if (valOk && (ph === 'r1' || ph === 'r2')) {
          flags.picked = true;
          flags.phase = (ph === 'r1') ? 'ext' : 'save';
          flags.pickDone = 0; flags.tabTries = 0;
          clickedAt.pick = 0; clickedAt.drop = 0; clickedAt.tab = 0;
          if (flags.roleHelp) { flags.roleHelp = false; reportPhase('roleOk'); }
        } else if ((ph === 'r1' || ph === 'r2') && !flags.roleHelp && now2 - flags.phAt > 45000) {
          flags.roleHelp = true;
          reportPhase('roleHelp');
        }
        // 角色 tab 与激活态（激活只认 data-state/aria-selected，绝不用
        // 「角色下拉已渲染」兜底——扩展能力页的知识库下拉会被误判）
        var roTab = null, roActive = false;
        var tabs3 = document.querySelectorAll('[role="tab"]');
        for (var t3 = 0; t3 < tabs3.length; t3++) {
          var tw3 = (tabs3[t3].textContent || '').replace(/\s+/g, '');
          if (tw3.length <= 8 && tw3.indexOf('角色') >= 0 && visible(tabs3[t3])) {
            roTab = tabs3[t3];
            roActive = tabs3[t3].getAttribute('data-state') === 'active'
              || tabs3[t3].getAttribute('aria-selected') === 'true';
            break;
          }
        }
        if (ph === 'r1' || ph === 'r2') {
          // 自愈（先于一切分支，人工协助期也跑）：弹层「搜索音色」框有脏值先清空
          // ——脏值就是过滤器，清掉列表才恢复（见 clearVoiceSearch 注释）；清完若正处
          // 人工协助，收回协助、重置阶段时钟，程序继续自动选 vivi（遮罩由 roleAuto 盖回）
          if (clearVoiceSearch()) {
            flags.scCleared = (flags.scCleared || 0) + 1;
            if (flags.roleHelp) {
              flags.roleHelp = false;
              flags.phAt = now2; flags.dropTaps = 0;
              clickedAt.drop = 0; clickedAt.pick = 0;
              reportPhase('roleAuto');
            }
          } else if (flags.roleHelp) {
            // 人工协助窗口：程序停手不跟用户抢，等上面的 valOk 快路径接管
          } else if (flags.pickDone) {
            // 刚点完选项：停满 3s 才进下一步（r1→扩展能力，r2→保存）。
            // 不再「选完先刷新」——角色失败的真正根因是配置错了
            // 卡片（已修），刷新没必要，一次配置直通走完
            if (now2 - flags.pickDone >= 3000) {
              flags.phase = (ph === 'r1') ? 'ext' : 'save';
              flags.pickDone = 0; flags.tabTries = 0; clickedAt.pick = 0;
            }
          } else if (!roActive && roTab && (flags.tabTries || 0) < 4) {
            // 还没切到角色 tab：模拟触摸点它（防抖 2000ms；最多 4 次）
            if (!clickedAt.tab || now2 - clickedAt.tab > 2000) {
              if (tapBest('tab', roTab)) { clickedAt.tab = now2; flags.tabTries = (flags.tabTries || 0) + 1; }
            }
          } else if (tgEl) {
            // ===== 开列表+选选项统一循环=====
            // r1/r2 都直接选 vivi（单跳）。四层找选项，从「真渲染出来的选项」到「看不见的
            // 隐藏 select」全覆盖：容器内 role=option → 弹层内任意可见元素 → 全文档可见文本
            // → 隐藏原生 select 直设。前三层是真列表的路径；第四层针对「点触发钮弹的是系统
            // 原生选择器」的移动端实现（23:01 实锤：13 次开列表全失败、选项永不进 DOM）
            var vv3 = findViviOption() || popperOptionByText('vivi') || findVisibleOptionByText('vivi');
            if (vv3) {
              // 列表在场：点选项（防抖 1200ms；值没变由 save 步的 r2Tries 兜底重选）
              if (!clickedAt.pick || now2 - clickedAt.pick > 1200) {
                if (tapBest('pick', vv3)) { clickedAt.pick = now2; flags.pickDone = now2; flags.picked = true; flags.dropTaps = 0; }
              }
            } else if (setHiddenSelectToVivi()) {
              // 隐藏 select 直设成功（或已是 vivi）——下一轮 roleValue 变 vivi，valOk 快路径接管
              flags.picked = true;
            } else if (!clickedAt.drop || now2 - clickedAt.drop > 2400) {
              // 列表不在场：轮换开列表（真实触摸 → React直调+Enter → 指针序列）
              clickedAt.drop = now2;
              var strat = (flags.dropTaps || 0) % 3;
              if (strat === 0) tapBest('drop', tgEl);
              else if (strat === 1) { reactClick(tgEl); keyClick(tgEl); }
              else hardClick(tgEl);
              flags.dropTaps = (flags.dropTaps || 0) + 1;
            }
          }
        } else if (ph === 'ext') {
          // 切「扩展能力」选项卡抓接入点；抓到（或 15s 超时闸门放行）后回角色做第二跳
          if (!flags.extend) {
            if (!clickedAt.extend || now2 - clickedAt.extend > 2000) {
              var exEl = findClickTarget('扩展能力');
              if (tapBest('extend', exEl)) { flags.extend = true; clickedAt.extend = now2; }
            }
          }
          if (flags.extend && got) { flags.phase = 'r2'; flags.tabTries = 0; clickedAt.tab = 0; }
        } else { // ph === 'save'
          if (!flags.picked) {
            // 防御：本会话一次都没真点选过——不保存直接收尾，绝不把官方表单初始值存回去
            flags.done = true;
            if (bridge && bridge.onFinished) bridge.onFinished();
          } else if (!valOk && !clickedAt.save && (flags.r2Tries || 0) < 3) {
            // 第二跳点完值仍不是 vivi（点选没被官方吃上）：回 r2 重选，最多 3 次
            flags.r2Tries = (flags.r2Tries || 0) + 1;
            flags.phase = 'r2';
            flags.pickDone = 0; flags.tabTries = 0;
            clickedAt.pick = 0; clickedAt.drop = 0; clickedAt.tab = 0;
          } else {
            // 保存（模拟触摸优先，点不出去自动退化）：最多 3 次，3.5s 间隔重试
            var sinceSave = clickedAt.save ? now2 - clickedAt.save : -1;
            if (sb && sinceSave < 0) {
              if (tapBest('save', sb)) { clickedAt.save = now2; flags.saveTries = 1; }
            } else if (sb && sinceSave > 3500 && (flags.saveTries || 0) < 3) {
              if (tapBest('save', sb)) { clickedAt.save = now2; flags.saveTries = (flags.saveTries || 0) + 1; }
            } else if (sinceSave > 3500 && (flags.saveTries || 0) >= 3) {
              flags.done = true;
              if (bridge && bridge.onFinished) bridge.onFinished();
            }
            // 兜底：8s 一直找不到保存按钮（官方文案可能不同），按已保存处理
            if (!sb && !clickedAt.save) {
              if (!flags.noSbAt) flags.noSbAt = now2;
              else if (now2 - flags.noSbAt > 8000) {
                flags.done = true;
                if (bridge && bridge.onFinished) bridge.onFinished();
              }
            }
          }
        }
      }
      // 收尾总闸：点过选择后面板关了 = 官方保存生效自动关闭 → 收尾回桌面
      // （不再有第二轮，一次性完成）
      if (!flags.done && flags.picked && flags.dlgSeen && !pOpen) {
        flags.done = true;
        if (bridge && bridge.onFinished) bridge.onFinished();
      }
      // 布局修复：WebView 里官方「配置」大面板塌陷（内容区
      // 0 高、取消/保存浮到 tab 栏上）——官网面板高度用 vh 相对单位，WebView 的 vh
      // 基准与 Chrome 不同，故按 innerHeight 像素值强制面板高度。只对「带
      // 选项卡的配置面板」生效（判据：dialog 里有 [role=tab]）——用户实测小的「添加
      // 设备」弹窗也被拉成 88vh 全屏大窗，取消/添加按钮被挤到屏幕外（还压在键盘后），
      // 模拟触摸要求目标完整在视口内，永远点不到=卡死在填码界面。除配置面板外一律
      // 不再改动网页自然格局
      try {
        var dlg = document.querySelector('[role="dialog"]');
        if (dlg && dlg.querySelector('[role="tab"]')) {
          var r0 = dlg.getBoundingClientRect();
          var want = Math.round(window.innerHeight * 0.88);
          if (Math.abs(r0.height - want) > 60) {
            dlg.style.height = want + 'px';
            dlg.style.maxHeight = want + 'px';
          }
        }
      } catch (e8) {}
      // 排障探针：上报当前页/状态/全部含「扩展能力」的可见元素清单。
      // 限频到每 5 轮（约 6s）一条——1.2s 一条会把 logcat 环形缓冲刷穿，
      // 流程前段的「一键配置」打点全被冲掉，排障时看不到卡在哪（实测教训）
      var dbgN = (window.__xzDbgN || 0) + 1;
      window.__xzDbgN = dbgN;
      if (bridge && bridge.onDebug && dbgN % 5 === 1) {
        var extInfo = 'null', extAll = [];
        try {
          var wk = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null);
          var ndw;
          while ((ndw = wk.nextNode())) {
            var vw = (ndw.nodeValue || '').replace(/\s+/g, '');
            if (vw.length <= 16 && vw.indexOf('扩展能力') >= 0) {
              var elw = ndw.parentElement;
              if (elw && visible(elw)) {
                extAll.push(elw.tagName + '/r=' + (elw.getAttribute('role') || '-') + '/c=' + String(elw.className || '').slice(0, 25));
              }
            }
          }
        } catch (e5) {}
        try {
          var extEl = findClickTarget('扩展能力');
          if (extEl) extInfo = extEl.tagName + '|' + String(extEl.className || '').slice(0, 40);
        } catch (e3) {}
        var dlgInfo = '-';
        try {
          var d2 = document.querySelector('[role="dialog"]');
          if (d2) {
            var q = d2.getBoundingClientRect();
            dlgInfo = Math.round(q.width) + 'x' + Math.round(q.height) + '@' + Math.round(q.top)
              + ' ih=' + window.innerHeight;
          }
        } catch (e9) {}
        // 角色步实况：只在角色编排还没走完时上报，平时不占日志
        var roleInfo = '-';
        if (!flags.done && flags.phase !== 'save') {
          try { roleInfo = JSON.stringify(probeRole()); } catch (e10) { roleInfo = 'err'; }
        }
        // 添加设备弹窗内容转储：卡在填码时一眼看清弹窗形态——尺寸/输入框清单/文字
        var mdInfo = '-';
        if (flags.addDevice && !filled) {
          try {
            var dlgsD = document.querySelectorAll('[role="dialog"]');
            var dlgD = dlgsD.length ? dlgsD[dlgsD.length - 1] : null;
            if (dlgD) {
              var insD = dlgD.querySelectorAll('input');
              var isig = [];
              for (var iq = 0; iq < insD.length && isig.length < 4; iq++) {
                isig.push((insD[iq].type || '-') + '/ml=' + insD[iq].maxLength
                  + '/' + (((insD[iq].placeholder || '') + (insD[iq].name || '')) || '-').slice(0, 10)
                  + '/v=' + (insD[iq].value || '').slice(0, 8));
              }
              mdInfo = 'H=' + Math.round(dlgD.getBoundingClientRect().height)
                + ' in=' + insD.length + ' [' + isig.join(' | ') + ']'
                + ' txt=' + (dlgD.innerText || '').replace(/\s+/g, ' ').slice(0, 90);
            } else { mdInfo = 'no-dialog'; }
          } catch (eM) { mdInfo = 'err:' + eM; }
        }
        bridge.onDebug(JSON.stringify({
          p: location.pathname, f: filled, g: got, fl: flags, rn: retryN, rck: lastRc,
          gs: (gotSrc && gotSrc !== '-') ? gotSrc : (flags.gotSrc || '-'),
          gl: flags.gotLen || 0, gp: gotAddr ? (gotAddr.length + '|' + gotAddr.slice(0, 36) + '~' + gotAddr.slice(-10)) : '-',
          merr: mcpErr, md: mdInfo,
          cd: { dr: clickedAt.drop ? Math.round((Date.now() - clickedAt.drop) / 100) / 10 + 's' : '-',
            pk: clickedAt.pick ? Math.round((Date.now() - clickedAt.pick) / 100) / 10 + 's' : '-' },
          tg: (function () { try { return roleTrigger() ? 1 : 0; } catch (eT2) { return -1; } })(),
          pp: (function () { try { return activePopper() ? 1 : 0; } catch (eP2) { return -1; } })(),
          // 搜索框实况（排障一眼看出下拉是不是被搜索过滤了）
          vs: (function () { try { var i9s = document.querySelectorAll('input'); for (var q9 = 0; q9 < i9s.length; q9++) { var s9 = (i9s[q9].placeholder || '') + (i9s[q9].getAttribute('aria-label') || ''); if (/搜索|search/i.test(s9) && (i9s[q9].value || '').length) return (i9s[q9].value || '').slice(0, 8); } return '-'; } catch (eV9) { return -1; } })(),
          ns: (function () { try { var n2 = 0, ss2 = document.querySelectorAll('select'); for (var q3 = 0; q3 < ss2.length; q3++) { var oo3 = ss2[q3].options || []; for (var q4 = 0; q4 < oo3.length; q4++) { if ((oo3[q4].textContent || '').indexOf('vivi') >= 0) { n2++; break; } } } return n2; } catch (eN3) { return -1; } })(),
          frames: window.frames ? window.frames.length : 0, ext: extInfo, all: extAll, dlg: dlgInfo,
          dr: roleInfo
        }));
      }
      // MCP 完整地址抓取：用户实测①官方 token 默认隐藏，页面显示的是
      // token= 空地址（另有眼睛按钮显示 token、复制按钮复制完整连接）；②官方复制按钮的
      // 剪贴板写入需要真实手势，脚本点击只会弹「复制失败」。抓取流程：展开框→点「眼睛」
      // 显示 token→读 input/textarea value 与 data 属性→innerHTML 兜底；所有路径校验
      // token= 后至少 50 字符（JWT 很长）+排除省略号，残缺地址绝不入设置
      var gotSrc = '-', gotAddr = '';
      // tokOk 加固：掩码态（页面上省略号 … 或 ...）一律否——之前只排除了双点，
      // 官方掩码用的是省略号 U+2026，漏网后可能把残缺地址当完整的收下
      var tokOk = function (s) {
        if (s.indexOf('\u2026') >= 0 || s.indexOf('...') >= 0) return false;
        var ti = s.indexOf('token=');
        return ti > 0 && (s.length - ti - 6) > 50;
      };
      // 当前 token 是否还是掩码态：input/textarea 的 value 或页面文本里含 token=
      // 却带省略号=还没点开眼睛。眼睛是 toggle，必须靠这个判据决定「点不点」——
      // 盲目重点会把已展开的 token 又藏回去
      var tokenMasked = function () {
        var fields0 = document.querySelectorAll('input, textarea');
        for (var i0 = 0; i0 < fields0.length; i0++) {
          var v0 = fields0[i0].value || '';
          if (v0.indexOf('token=') < 0) continue;
          if (v0.indexOf('\u2026') >= 0 || v0.indexOf('...') >= 0) return true;
          if (tokOk(v0)) return false;
        }
        var wk0 = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null), nd0;
        while ((nd0 = wk0.nextNode())) {
          var t0 = nd0.nodeValue || '';
          if (t0.indexOf('token=') >= 0 && (t0.indexOf('\u2026') >= 0 || t0.indexOf('...') >= 0)) return true;
        }
        return false;
      };
      // 眼睛（显示/隐藏 token）按钮定位：从含 token= 的元素向上找 4 层容器，
      // 取 aria/标题含显示词或无文字 svg 图标的按钮，排除「复制/接入」等
      var findEyeBtn = function () {
        var tokEl0 = null;
        var wk1 = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null), nd1;
        while ((nd1 = wk1.nextNode())) {
          if ((nd1.nodeValue || '').indexOf('token=') >= 0) { tokEl0 = nd1.parentElement; break; }
        }
        if (!tokEl0) {
          var fld1 = document.querySelectorAll('input, textarea');
          for (var f1 = 0; f1 < fld1.length; f1++) {
            if ((fld1[f1].value || '').indexOf('token=') >= 0) { tokEl0 = fld1[f1]; break; }
          }
        }
        if (!tokEl0) return null;
        // 删掉这里的 scrollIntoView——程序化滚动不可靠还会干扰「连接是否
        // 已露出」的判定，露出改由真触摸滑动（swipeUpOnce 'b' 段）负责
        var box0 = tokEl0.parentElement;
        for (var up0 = 0; up0 < 4 && box0; up0++) {
          var bts0 = box0.querySelectorAll('button');
          for (var b0 = 0; b0 < bts0.length; b0++) {
            var lb0 = ((bts0[b0].getAttribute('aria-label') || '') + (bts0[b0].getAttribute('title') || '')).toLowerCase();
            var tx0 = (bts0[b0].textContent || '').replace(/\s+/g, '');
            if (tx0.indexOf('复制') >= 0 || tx0.indexOf('接入') >= 0) continue;
            if (lb0.indexOf('显示') >= 0 || lb0.indexOf('查看') >= 0 || lb0.indexOf('eye') >= 0
              || lb0.indexOf('visibility') >= 0 || lb0.indexOf('password') >= 0
              || (tx0 === '' && bts0[b0].querySelector('svg'))) return bts0[b0];
          }
          box0 = box0.parentElement;
        }
        return null;
      };
      // 整段包 try/catch——抓取代码出任何异常都只在探针留 mcpErr，绝不中断
      // 后面的角色步/保存步（外层 catch 会整轮跳过后续，正是「卡住不动」的元凶）
      var mcpErr = '';
      if (!got && flags.extend) {
        try {
        // 用户定稿加密节奏：进扩展能力先连续上滑 3 次（1.2s 一滑）确保真
        // 滑动了，滑完才点「MCP接入点」展开框；大屏滑不动内容也无害
        if (!flags.mcpOpen && clickedAt.extend && Date.now() - clickedAt.extend > 1200) {
          swipeUpOnce('a');
        }
        if (!flags.mcpOpen) {
          var mcpT = findClickTarget('接入点');
          if (mcpT && (retryN.swa || 0) >= 3) {
            // 三招轮换点接入点（真实触摸 → React 直调+键盘 → 指针序列），
            // 3s 一招，直到 6s 展开确认确认没成功才换招重点
            if (!clickedAt.mcp || Date.now() - clickedAt.mcp > 3000) {
              var mm = (retryN.mcpTap || 0) % 3;
              if (mm === 0) { if (!tapEl(mcpT)) hardClick(mcpT); }
              else if (mm === 1) { reactClick(mcpT); keyClick(mcpT); }
              else hardClick(mcpT);
              retryN.mcpTap = (retryN.mcpTap || 0) + 1;
              clickedAt.mcp = Date.now();
              flags.mcpOpen = true;
              flags.mcpOpenAt = Date.now();
            }
          }
        }
        // 点「眼睛」显示 token：滚到屏幕中间（用户实测展开后按钮在屏幕
        // 下方看不见，要往上滑动露出所有按钮再点），掩码态才点（眼睛是 toggle，盲目重点会
        // 把已展开的 token 又藏回去），点击走三招轮换（指针序列/React 内部直调/键盘 Enter）
        // 首次无条件点一次（保持旧版行为，防掩码判据失灵时眼睛永远不点），
        // 之后仅在仍处掩码态时重试，最多 3 次
        if (!got && flags.mcpOpen) {
          // 用户定稿：点开 MCP 展开框后再次连续上滑 3 次露出连接和「显示」，
          // 滑到位才点眼睛；找不到 token 元素也当没露出、继续滑（展开确认兜底重开）
          var eyeBtn = findEyeBtn();
          var needSwipe = !eyeBtn;
          if (eyeBtn) {
            var er = eyeBtn.getBoundingClientRect();
            needSwipe = er.top < 0 || er.bottom > window.innerHeight;
          }
          if ((retryN.swb || 0) < 3 && needSwipe && !flags.eye) {
            swipeUpOnce('b');
          } else if (eyeBtn && (tokenMasked() || !flags.eye)
            && (retryN.eye || 0) < 3 && (!clickedAt.eye || Date.now() - clickedAt.eye > 1800)) {
            retryN.eye = (retryN.eye || 0) + 1;
            var me = retryN.eye % 3;
            if (me === 2) { reactClick(eyeBtn); keyClick(eyeBtn); }
            else if (me === 0) { keyClick(eyeBtn); hardClick(eyeBtn); }
            else hardClick(eyeBtn);
            clickedAt.eye = Date.now();
            flags.eye = true;
          }
        }
        // 展开确认：点过接入点 6s 后页面上仍无任何 token= 痕迹=展开没
        // 成功，先上滑一次再重点（最多 3 次），不再干等超时闸门放弃抓取
        if (flags.mcpOpen && !got && flags.mcpOpenAt && Date.now() - flags.mcpOpenAt > 6000
          && !tokenMasked() && (retryN.mcp || 0) < 3) {
          var anyTok = false;
          try {
            var flds = document.querySelectorAll('input, textarea');
            for (var fi = 0; fi < flds.length; fi++) {
              if ((flds[fi].value || '').indexOf('token=') >= 0) { anyTok = true; break; }
            }
            if (!anyTok && document.body
              && (document.body.innerText || '').indexOf('token=') >= 0) anyTok = true;
          } catch (e23) {}
          if (!anyTok) {
            retryN.mcp = (retryN.mcp || 0) + 1;
            flags.mcpOpen = false;
            flags.mcpOpenAt = 0;
            clickedAt.mcp = 0;
            retryN.swb = 0;   // 重开展开框后 B 段滑动重新计 3 次
          }
        }
        if (!got) {
          var fields = document.querySelectorAll('input, textarea');
          for (var i2 = 0; i2 < fields.length; i2++) {
            var vv = fields[i2].value || '';
            if (vv.indexOf('wss://') === 0 && vv.indexOf('xiaozhi.me/mcp') > 0 && tokOk(vv)) {
              got = true; gotSrc = 'input'; gotAddr = vv;
              if (bridge && bridge.onMcpEndpoint) bridge.onMcpEndpoint(vv);
              break;
            }
          }
        }
        if (!got) {
          var datted = document.querySelectorAll('[data-clipboard-text],[data-clipboard],[data-copy],[data-url]');
          for (var i3 = 0; i3 < datted.length; i3++) {
            var dv = datted[i3].getAttribute('data-clipboard-text') || datted[i3].getAttribute('data-clipboard')
              || datted[i3].getAttribute('data-copy') || datted[i3].getAttribute('data-url') || '';
            if (dv.indexOf('wss://') === 0 && tokOk(dv)) {
              got = true; gotSrc = 'data'; gotAddr = dv;
              if (bridge && bridge.onMcpEndpoint) bridge.onMcpEndpoint(dv);
              break;
            }
          }
        }
        // 仅在接入点已展开、且眼睛已点过（或已尝试点过）之后才扫整页——放开成
        // 无条件后，页面里若存在隐藏的 wss 地址会被提前命中，got 过早为真 → 角色 tab 在页面
        // 状态不完整时就被点，角色步随之在错误时机执行
        if (!got && flags.mcpOpen && (flags.eye || (retryN.eye || 0) > 0)) {
          var m = document.documentElement.innerHTML.match(/wss:\/\/[a-zA-Z0-9._%\/?=&\-]+/g);
          if (m) {
            for (var j = 0; j < m.length; j++) {
              var u = m[j].replace(/&amp;/g, '&');
              if (u.indexOf('xiaozhi.me/mcp') >= 0 && tokOk(u)) {
                got = true; gotSrc = 'html'; gotAddr = u;
                if (bridge && bridge.onMcpEndpoint) bridge.onMcpEndpoint(u);
                break;
              }
            }
          }
        }
        } catch (e13) { mcpErr = String(e13); }
        // 三条抓取通道任一拿到真实地址 → 上报（遮罩文案换「接入点已拿到」）
        if (got && (gotSrc === 'input' || gotSrc === 'data' || gotSrc === 'html')) reportPhase('mcp');
      }
      // 超时闸门：got 既是「地址已抓到」又是「放行进角色步」
      // 的闸门。MCP 段新增两段滑动+接入点三招轮换+3 次展开确认，最长需 40s，
      // 15s 旧闸门会在滑动/重试中途强行放行（用户实测日志 gs=timeout gl=0 的元凶之一）
      if (flags.extend && !got && clickedAt.extend && Date.now() - clickedAt.extend > 40000) {
        got = true; gotSrc = 'timeout'; gotAddr = '';
      }
      // 把抓取结果持久到 flags——gotSrc/gotAddr 每轮重置，成功那轮的实况只上报一次，
      // 持久化后探针在后续轮次仍能看到「哪条通道抓到的、抓了多长」
      if (gotSrc !== '-') { flags.gotSrc = gotSrc; flags.gotLen = gotAddr.length; }
    } catch (e) {}
  }, 1200);
})();
"""

private const val TAG = "PetDebug"

/**
 * Accepts a URL only if java.net.URI parses it and its host ends with the string xiaozhi.me. A
 * link without a host, such as a mailto or tel link, yields a null host and so false. A string URI
 * refuses throws, and runCatching turns that into false as well. The result decides both which
 * navigations stay inside the WebView and whether onPageFinished injects the script.
 */
private fun isXiaozhiHost(url: String): Boolean = runCatching {
    val host = URI(url).host
    host != null && host.endsWith("xiaozhi.me")
}.getOrDefault(false)

/**
 * Mirrors the script's own case-insensitive login|register test on location.pathname, so a path
 * like /user/Login counts. A missing path becomes an empty string, and a malformed URL is caught;
 * both give false. This check cannot see a login form rendered on a console path; only the
 * script's password-field probe catches that case.
 */
private fun isXiaozhiLoginPage(url: String): Boolean = runCatching {
    val path = URI(url).path ?: ""
    path.contains("login", ignoreCase = true) || path.contains("register", ignoreCase = true)
}.getOrDefault(false)

/**
 * Maps a phase reported by the script to mask text with a rough remaining-time estimate. The flow
 * itself runs addDevice, submit, start, config, r1, ext, mcp, r2, save; the cases here are not in
 * that order. updateMaskText handles register, roleAuto, roleHelp, roleOk, console, codeModal and
 * codeToggle before reaching this function. Any other phase without a case falls back to the
 * generic line asking the user not to touch the phone.
 */
private fun phaseText(phase: String): String = when (phase) {
    "config" -> "正在打开智能体配置面板…\n预计还剩约 60 秒"
    "submit" -> "正在填入激活码并绑定设备…\n预计还剩约 80 秒"
    "addDevice" -> "正在添加设备…\n预计还剩约 90 秒"
    "r1" -> "正在初始化角色选择…\n预计还剩约 50 秒"
    "r2" -> "正在为您选择「内测·vivi」角色…\n预计还剩约 25 秒"
    "ext" -> "正在获取 MCP 接入点…\n预计还剩约 40 秒"
    "mcp" -> "接入点已拿到，正在收尾…\n预计还剩约 20 秒"
    "save" -> "正在保存配置…\n预计还剩约 10 秒"
    "start" -> "正在选择设备版本…\n预计还剩约 70 秒"
    else -> "正在自动配置，请勿操作手机…"
}

// cssX/cssY 是 CSS 像素坐标
// cssVw 是 CSS viewport 宽度，用来换算像素比例
private fun injectTap(webView: WebView, cssX: Float, cssY: Float, cssVw: Int) {
    // The ratio below needs both widths positive. Before layout, webView.width is 0, and a zero
    // CSS width would give an infinite scale, so either case simply drops the tap.
    if (cssVw <= 0 || webView.width <= 0) return
    // The page reports coordinates in CSS pixels together with window.innerWidth, so one ratio
    // converts both axes. Example: a 1080-px-wide WebView showing a 360-CSS-px viewport gives
    // scale 3, and the centre (180, 400) becomes (540, 1200). The same ratio is applied to y
    // because CSS pixels are square.
    val scale = webView.width.toFloat() / cssVw
    val x = cssX * scale
    val y = cssY * scale
    // Drops taps that would land outside the view after scaling. The script itself only asks for a
    // tap when the target's whole rectangle lies inside the viewport, so a rejected point means
    // the view or page changed size in between.
    if (x < 0f || y < 0f || x > webView.width || y > webView.height) return
    // Both events share t as their downTime, which is how MotionEvent ties a DOWN and its UP into
    // one gesture. The UP's eventTime is t+80, so the pair reads as an 80 ms press.
    val t = SystemClock.uptimeMillis()
    val dn = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)
    // Marking the source as a touchscreen makes the WebView handle the event as finger input. The
    // page then receives native touch, pointer and click events rather than the script-built ones
    // that React components may ignore.
    dn.source = InputDevice.SOURCE_TOUCHSCREEN
    webView.dispatchTouchEvent(dn)
    // MotionEvent.obtain takes events from a pool, so each one is recycled right after dispatch.
    // The UP is built now but recycled only inside the delayed runnable that sends it.
    dn.recycle()
    val up = MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0)
    up.source = InputDevice.SOURCE_TOUCHSCREEN
    // The release is posted 80 ms later on the main looper rather than sent immediately. This
    // gives the page a real gap between press and release, matching the eventTime set on the UP.
    Handler(Looper.getMainLooper()).postDelayed({
        webView.dispatchTouchEvent(up)
        up.recycle()
    }, 80)
}

private fun injectSwipe(webView: WebView, cssX1: Float, cssY1: Float, cssX2: Float, cssY2: Float, cssVw: Int) {
    // Uses the same guards and CSS-to-view scaling as injectTap. Only the start point is checked
    // against the view bounds; the end point is scaled but not checked.
    if (cssVw <= 0 || webView.width <= 0) return
    val scale = webView.width.toFloat() / cssVw
    val x1 = cssX1 * scale
    val y1 = cssY1 * scale
    val x2 = cssX2 * scale
    val y2 = cssY2 * scale
    if (x1 < 0f || y1 < 0f || x1 > webView.width || y1 > webView.height) return
    val handler = Handler(Looper.getMainLooper())
    val t0 = SystemClock.uptimeMillis()
    // The gesture is a DOWN at t0, twelve MOVEs spread over 320 ms, then an UP at 340 ms, all
    // sharing downTime t0. The script sends a vertical stroke at the horizontal centre, from 68%
    // to 32% of innerHeight. With innerWidth 360, innerHeight 800 and a 1080-px view (scale 3),
    // that is (540, 1632) to (540, 768): an upward swipe that scrolls content up.
    val steps = 12
    val dn = MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x1, y1, 0)
    dn.source = InputDevice.SOURCE_TOUCHSCREEN
    webView.dispatchTouchEvent(dn)
    dn.recycle()
    // Step i sits at fraction i/12 of the way and fires at 320·i/12 ms. In the example above, step
    // 6 fires at 160 ms with y = 1632 + (768 − 1632)·0.5 = 1200, and step 12 lands exactly on the
    // end point at 320 ms. Each MOVE carries t0 plus its delay as eventTime, so velocity tracking
    // sees a 320 ms stroke.
    for (i in 1..steps) {
        val frac = i.toFloat() / steps
        val px = x1 + (x2 - x1) * frac
        val py = y1 + (y2 - y1) * frac
        // toLong truncates, so step 1 fires at 26 ms rather than 26.67. The same value is used for
        // both the post delay and the eventTime, keeping the two in step.
        val delay = (320 * frac).toLong()
        // px, py and delay are fresh vals in each loop iteration, so every posted runnable keeps
        // its own point and time.
        handler.postDelayed({
            val mv = MotionEvent.obtain(t0, t0 + delay, MotionEvent.ACTION_MOVE, px, py, 0)
            mv.source = InputDevice.SOURCE_TOUCHSCREEN
            webView.dispatchTouchEvent(mv)
            mv.recycle()
        }, delay)
    }
    // The UP comes 20 ms after the last MOVE and at the end point, so the finger lifts where the
    // stroke stopped. It shares the handler with the MOVEs, and its longer delay keeps it after
    // all of them.
    handler.postDelayed({
        val up = MotionEvent.obtain(t0, t0 + 320 + 20, MotionEvent.ACTION_UP, x2, y2, 0)
        up.source = InputDevice.SOURCE_TOUCHSCREEN
        webView.dispatchTouchEvent(up)
        up.recycle()
    }, 320 + 20)
}

// Guide sheet that drives the xiaozhi console in a WebView to bind the device
// and capture the MCP endpoint, with a waiting mask and a banner overlay.
@Composable
fun XiaozhiGuideSheet(
    code: String,
    otaUrl: String = "https://api.tenclass.net/xiaozhi/ota/",
    onDismiss: () -> Unit,
    onMcpEndpointCaptured: (String) -> Unit,
    onFinished: () -> Unit = {}
) {
    // This context creates the WebView and is also handed to the fresh-code fetch that runs when
    // the code modal appears.
    val ctx = LocalContext.current
    // Holds the first endpoint the page reported; null means still waiting. It gates the code
    // pushes, the fresh code on codeModal and the reopen rule in onPhase. Once it turns non-null,
    // it arms the two-minute finish below.
    val captured = remember { mutableStateOf<String?>(null) }
    // Holds the WebView once the factory has built it, or null before that and after disposal.
    // Bridge methods reach the view only through this holder, so posts that arrive after disposal
    // find null and do nothing.
    val web = remember { mutableStateOf<WebView?>(null) }
    // Builds the script with the activation code substituted for __CODE__, inside JavaScript
    // single quotes; it is rebuilt only when code changes. Once injected, the script polls every
    // 1.2 s and clicks through the console in a fixed chain: add device, fill code, confirm,
    // start, configure the topmost agent, pick the role, open the extension tab to capture the
    // endpoint, pick again, save. Each click is armed only by the one before it. The baked-in code
    // is used only if no code is pushed within 20 s of the script starting.
    val injectJs = remember(code) {
        INJECT_JS.replace("__CODE__", code)
    }
    // Starts true so the page stays hidden until the script reports something. onPhase lowers the
    // mask only for register and roleHelp, and any later accepted phase raises it again.
    val maskOn = remember { mutableStateOf(true) }   // 遮罩在场：盖住网页，只显示进度文案
    // Shown until onPageFinished or the first accepted phase replaces it.
    val maskText = remember { mutableStateOf("正在打开小智官网，准备注册环境…") }
    // seenLogin：见过登录页；autoStartAt：已登录账号开始自动配置的时刻
    val seenLogin = remember { mutableStateOf(false) }
    // Set at most once, by the first finished page that is not a login page, and only if no login
    // page was seen before it. The eight-minute watchdog reads it.
    val autoStartAt = remember { mutableStateOf(0L) }
    // 遮罩放开时顶部横幅文案
    val bannerText = remember { mutableStateOf("请在此页面注册或登录小智账号（免费，已有账号直接登录）。\n完成后程序会自动继续配置，无需其他操作。") }
    // onPhase writes the current time here on every accepted phase, which restarts the stall
    // watchdog. It stays 0 until the script reports its first phase, so no stall timer runs before
    // that.
    val lastPhaseAt = remember { mutableStateOf(0L) }       // 最近一次阶段进展时刻（停滞兜底用）
    // Written only by updateMaskText. It is true exactly while the latest accepted phase is
    // roleHelp. It is also a key of the stall watchdog, so entering or leaving help restarts that
    // timer with the other limit.
    val helpMode = remember { mutableStateOf(false) }       // 角色步人工协助窗口
    // 页面加载后是否已推过激活码
    val freshCodePushed = remember { mutableStateOf(false) }
    // 激活码弹窗阶段是否已推过激活码
    val codeModalPushed = remember { mutableStateOf(false) }
    // 阶段上报去重（JS 侧每 1.2s 上报一次）
    val lastPhaseLogged = remember { mutableStateOf("") }
    // Records the time of the last accepted phase. Together with lastPhaseLogged, it lets the same
    // phase through again once 3 s have passed.
    val lastPhaseLogAt = remember { mutableStateOf(0L) }

    // 接入点抓到后 2 分钟收尾
    LaunchedEffect(captured.value) {
        // Keyed on captured, so this starts once, when the first endpoint arrives. 120 s later it
        // calls onFinished, whether or not the script has finished saving the role. If the sheet
        // leaves composition first, the coroutine is cancelled and nothing fires.
        if (captured.value != null) { delay(120_000L); onFinished() }
    }
    // 阶段停滞兜底：4 分钟无进展收尾，人工协助期放宽到 7 分钟
    LaunchedEffect(lastPhaseAt.value, helpMode.value) {
        // Each accepted phase changes lastPhaseAt and cancels the previous delay, so this fires
        // only after a full quiet period. Example: a phase accepted at time T with nothing after
        // it ends the flow at T+240 s, or at T+420 s if that phase was roleHelp.
        if (lastPhaseAt.value > 0L) {
            delay(if (helpMode.value) 420_000L else 240_000L); onFinished()
        }
    }
    // 8 分钟既没见登录页也没开始自动配置就收尾
    LaunchedEffect(Unit) {
        // Runs once per composition. Both values still unset after 480 s means onPageFinished
        // never ran: the first page was neither recognised as login nor as a signed-in console
        // page. In that case the flow ends.
        delay(480_000L)
        if (autoStartAt.value == 0L && !seenLogin.value) onFinished()
    }
    // Cleanup runs when the sheet leaves composition, whether it was dismissed or finished.
    DisposableEffect(Unit) {
        onDispose {
            web.value?.let {
                AppLog.line("XiaozhiGuide", "webview destroyed")
                (it.parent as? ViewGroup)?.removeView(it)
                // The WebView is detached from its parent before destroy is called, the order
                // WebView expects. The holder is cleared afterwards, so bridge runnables that are
                // still queued find null.
                it.destroy()
            }
            web.value = null
        }
    }
    // usePlatformDefaultWidth = false lets the dialog span the whole screen width instead of the
    // platform's narrower dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Back first walks the WebView's own history, so leaving the login form or a sub-page does
        // not close the sheet. Only when there is no history left does back dismiss it.
        BackHandler { if (web.value?.canGoBack() == true) web.value?.goBack() else onDismiss() }
        // The WebView fills this Box. The mask or the banner below is drawn over it in the same
        // Box.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The factory runs once per AndroidView, so the WebView, its bridge and its client are
            // each built a single time. They read the remembered state holders on every call, so
            // they always see current values.
            AndroidView(
                factory = {
                    WebView(ctx).apply {
                        // The bridge is registered under the name XiaozhiGuide, the same name the
                        // script reads as window.XiaozhiGuide. Only its @JavascriptInterface
                        // methods are callable from the page. They run on the WebView's JavaScript
                        // bridge thread, not the main thread, which is why view work is posted.
                        val bridge = object {
                            @JavascriptInterface
                            fun onMcpEndpoint(addr: String) {
                                // The script calls this at most once per document, after finding a
                                // wss address that passes its token test: more than 50 characters
                                // after token= and no ellipsis or three dots. It reads that
                                // address from an input value, a data attribute or, once the
                                // reveal button has been tried, the page HTML. Only the length is
                                // logged, never the address itself.
                                AppLog.line("XiaozhiGuide", "captured mcp len=${addr.length}")
                                // Only the first address is kept and forwarded. A reload runs the
                                // script again and can report again; this check limits
                                // onMcpEndpointCaptured to one call and keeps the two-minute timer
                                // from restarting.
                                if (captured.value == null) {
                                    captured.value = addr
                                    onMcpEndpointCaptured(addr)
                                }
                            }

                            @JavascriptInterface
                            fun onDebug(info: String) {
                                // The script sends a JSON snapshot on every fifth poll, about
                                // every 6 s. It carries its flags, retry counts, role-step probe,
                                // dialog size and capture state. The snapshot is logged only in
                                // debug builds and dropped otherwise.
                                if (BuildConfig.DEBUG) AppLog.line("XiaozhiGuide", "dbg $info")
                            }

                            @JavascriptInterface
                            fun tapAt(x: Int, y: Int, vw: Int) {
                                // The script passes the target's centre rounded to CSS pixels,
                                // along with window.innerWidth. It falls back to script-dispatched
                                // clicks after three rounds in which the target could not be
                                // brought into view. The tap is posted to the view's thread, and
                                // the holder is re-read inside the post so a tap queued before
                                // disposal is skipped.
                                web.value?.post { web.value?.let { injectTap(it, x.toFloat(), y.toFloat(), vw) } }
                            }

                            @JavascriptInterface
                            fun swipeAt(x1: Int, y1: Int, x2: Int, y2: Int, vw: Int) {
                                // The script sends upward swipes, at most three per stage with at
                                // least 1.2 s between them, to bring the endpoint panel and its
                                // reveal button into view. Stage b's count restarts whenever the
                                // panel is reopened. The swipe is posted to the view's thread for
                                // the same reason as in tapAt.
                                web.value?.post { web.value?.let { injectSwipe(it, x1.toFloat(), y1.toFloat(), x2.toFloat(), y2.toFloat(), vw) } }
                            }

                            // 页面脚本上报编排阶段：去重后刷新停滞时钟与遮罩文案
                            @JavascriptInterface
                            fun onPhase(phase: String) {
                                val now = System.currentTimeMillis()
                                // reopen holds while no endpoint has been captured and the mask is
                                // down. In that state any phase, even a repeat within 3 s, is
                                // processed and can raise the mask again.
                                val reopen = captured.value == null && !maskOn.value
                                // The script already drops consecutive repeats, so most calls
                                // carry a new phase; a repeat passes only after 3 s or while
                                // reopen holds. Example: with the mask up, console at T and
                                // console again at T+1 s is ignored, but console at T+4 s is
                                // accepted and refreshes the stall clock.
                                if (phase != lastPhaseLogged.value || now - lastPhaseLogAt.value > 3_000L || reopen) {
                                    lastPhaseLogged.value = phase
                                    lastPhaseLogAt.value = now
                                    // Every accepted phase counts as progress for the stall
                                    // watchdog, including console, which the script sends again
                                    // each time the configuration panel closes.
                                    lastPhaseAt.value = now
                                    // The script sends register, console, codeModal, codeToggle,
                                    // addDevice, submit, start, config, the panel stages r1, ext,
                                    // r2 and save, plus roleHelp, roleAuto, roleOk and mcp.
                                    // updateMaskText routes each one to either the mask text or
                                    // the banner text.
                                    updateMaskText(phase, helpMode, maskText, bannerText)
                                    // The mask stays up for every phase except two that need the
                                    // user: register, to sign in, and roleHelp, to pick the role
                                    // by hand. A following roleAuto or roleOk puts the mask back.
                                    maskOn.value = phase != "register" && phase != "roleHelp"
                                    // The code modal gets a code fetched now, so the one submitted is young.
                                    if (phase == "codeModal" && captured.value == null) pushFreshActivationCode(ctx, otaUrl, code, web)
                                    AppLog.line("XiaozhiGuide", "phase $phase")
                                }
                            }

                            // 页面脚本走完配置流程
                            @JavascriptInterface
                            fun onFinished() {
                                // The script calls this once it sets its done flag. That happens
                                // when the panel closes after a role pick, when saving has been
                                // tried three times, when no save button appears for 8 s, or when
                                // it reaches the save stage without ever picking. Writing
                                // onFinished() here would resolve to this bridge method itself;
                                // onFinished.invoke() reaches the composable's lambda parameter
                                // instead, on the view's thread.
                                web.value?.post { onFinished.invoke() }
                            }

                            // 把激活码推给页面脚本
                            @JavascriptInterface
                            fun onCodeReady() {
                                // In the shown code this is called from onPageFinished on the
                                // first finished page, while no endpoint is known.
                                AppLog.line("XiaozhiGuide", "code ready open=${captured.value == null} dev=${BuildConfig.DEBUG}")
                                if (captured.value == null) {
                                    // The code is spliced into a quoted JavaScript string, and the
                                    // guard makes the call a no-op until the script has defined
                                    // window.__xzSetCode in the current document. The script
                                    // ignores the setter once submit is marked done: after confirm
                                    // is pressed with a value in the dialog, or 15 s after add
                                    // device was pressed. Otherwise it marks the code ready and
                                    // clears filled, so the field is filled again with this value.
                                    val js = "if(window.__xzSetCode)window.__xzSetCode('$code');"
                                    val modal = !codeModalPushed.value
                                    // Release builds push only the first time, while
                                    // codeModalPushed is still false. Debug builds push on every
                                    // call. The flag is flipped on the view's thread after the
                                    // push has been issued.
                                    if (BuildConfig.DEBUG || modal) {
                                        web.value?.post {
                                            // The holder is re-read inside the post, so a call
                                            // that lands after disposal does nothing.
                                            val w = web.value ?: return@post
                                            w.evaluateJavascript(js, null)
                                            if (modal) { codeModalPushed.value = true; AppLog.line("XiaozhiGuide", "modal code pushed") }
                                        }
                                    }
                                }
                            }
                        }
                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(
                                view: WebView,
                                request: WebResourceRequest
                            ): Boolean {
                                val url = request.url.toString()
                                // http and https links on the xiaozhi host stay inside the
                                // WebView. Returning false lets it load them itself.
                                if ((url.startsWith("http://") || url.startsWith("https://")) && isXiaozhiHost(url)) {
                                    return false
                                }
                                // Anything else is handed off, and returning true stops the
                                // WebView from trying to load it.
                                view.context.openPetExternalUrl(url, "XiaozhiGuide")
                                return true
                            }

                            override fun onPageFinished(view: WebView, url: String) {
                                // A login page is recognised below by a login or register path.
                                // The script applies its own wider test, which also treats
                                // a visible password field as the login page.
                                AppLog.line("XiaozhiGuide", "onPageFinished isLogin=${url.contains("login")} url=${url.take(64)}")
                                // Mask text is rewritten only while the mask is up, so the banner
                                // shown during login or role help stays untouched. The next
                                // accepted phase overwrites this text anyway.
                                if (maskOn.value) {
                                    maskText.value = if (isXiaozhiLoginPage(url)) {
                                        "请点击下方「注册」开始创建账号\n\n免费，已有账号请直接输入登录\n\n完成登录注册后会自动继续，请勿操作此页面"
                                    } else {
                                        "正在配置小智…已完成 1%"
                                    }
                                }
                                // This block runs only until a login page has been seen. A first
                                // page outside login stamps autoStartAt once, and later non-login
                                // pages change nothing. A login page at any point sets seenLogin
                                // and the login banner, after which the block is skipped for good.
                                if (!seenLogin.value) {
                                    if (isXiaozhiLoginPage(url)) {
                                        seenLogin.value = true
                                        bannerText.value = "请在此页面注册或登录小智账号（免费，已有账号直接登录）。\n完成后程序会自动继续配置，无需其他操作。"
                                    } else if (autoStartAt.value == 0L) {
                                        // A first finished page outside login is treated as an
                                        // account that is already signed in. This timestamp tells
                                        // the eight-minute watchdog that automatic work has begun.
                                        autoStartAt.value = System.currentTimeMillis()
                                        maskText.value = "已登录账号，正在配置小智…"
                                        bannerText.value = "程序正在配置小智，请勿操作此页面。"
                                    }
                                }
                                // 页面首次加载完推一次激活码
                                if (!freshCodePushed.value && captured.value == null) {
                                    freshCodePushed.value = true
                                    bridge.onCodeReady()
                                }
                                // Injected after every full xiaozhi page load. The script's own guard
                                // keeps one polling loop per document. Route changes inside the
                                // single-page console do not fire this callback, but the loop
                                // already running keeps polling.
                                if (isXiaozhiHost(url)) view.evaluateJavascript(injectJs, null)
                            }
                        }
                        // JavaScript must be on for both the console and the injected script. DOM
                        // storage and the database API are enabled for the site's client-side
                        // storage.
                        settings.apply {
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            databaseEnabled = true
                            cacheMode = WebSettings.LOAD_DEFAULT
                            javaScriptCanOpenWindowsAutomatically = true
                            // With overview mode off, the page keeps its own viewport scale
                            // instead of being zoomed out to fit its content.
                            loadWithOverviewMode = false
                            // 允许页面不经手势播放媒体
                            mediaPlaybackRequiresUserGesture = false
                            // Appends a marker to the platform's default user agent instead of
                            // replacing it, so the rest of the string still describes the usual
                            // WebView.
                            userAgentString = "$userAgentString MoePetWebView/2"
                        }
                        // Registered before the first loadUrl. An object added after a page has
                        // loaded only becomes visible to script from the next load onward, so
                        // registering here makes window.XiaozhiGuide exist on the first page.
                        addJavascriptInterface(bridge, "XiaozhiGuide")
                        // Accepting cookies, including third-party ones for this WebView, lets the
                        // process-wide CookieManager keep the console sign-in. A later opening of
                        // the sheet can then land directly on the console instead of the login
                        // form.
                        CookieManager.getInstance().run {
                            setAcceptCookie(true)
                            setAcceptThirdPartyCookies(this@apply, true)
                        }
                        AppLog.line("XiaozhiGuide", "loadUrl step1 phase=send open=${captured.value == null}")
                        // Loading starts from the console's agent list. Later page loads fire
                        // onPageFinished, which injects the script.
                        loadUrl(GUIDE_START_URL)
                        // The holder is filled at the end of the factory, after loadUrl.
                        // onPageFinished and every bridge call read it only once the first page
                        // has finished, so they find the view already set.
                        web.value = this
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            // 遮罩：半透明黑盖住网页并显示进度文案；遮罩放开时顶部显示横幅
            if (maskOn.value) {
                // A 62% black mask over the WebView with a spinner and the current phase text.
                // Scripted taps and swipes still reach the page, because injectTap and injectSwipe
                // dispatch straight into the WebView rather than passing through this overlay.
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.62f)), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(modifier = Modifier.size(34.dp), color = Color(0xFFFFC24B), strokeWidth = 3.dp)
                        Spacer(Modifier.height(16.dp))
                        Text(
                            text = maskText.value,
                            color = Color.White,
                            fontSize = 15.sp,
                            lineHeight = 22.sp,
                            modifier = Modifier.padding(horizontal = 32.dp),
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(10.dp))
                        Text(text = "此过程请勿操作手机，以免配置失败", color = Color.White.copy(alpha = 0.55f), fontSize = 12.sp)
                    }
                }
            } else {
                // With the mask down, the page is fully visible and only this rounded banner at
                // the top explains what to do. It shows the sign-in request during register, and
                // the request to pick the role during roleHelp.
                Text(
                    text = bannerText.value,
                    color = Color.White,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(start = 24.dp, top = 34.dp, end = 24.dp)
                        .background(Color.Black.copy(alpha = 0.72f), RoundedCornerShape(14.dp))
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                )
            }
        }
    }
}

/**
 * 按注入脚本上报的阶段换遮罩与横幅文案：角色步转人工时进入协助模式（停滞兜底放宽），
 * 登录/注册与协助提示进横幅，其余阶段进遮罩进度文案。
 */
private fun updateMaskText(
    phase: String,
    helpMode: MutableState<Boolean>,
    maskText: MutableState<String>,
    bannerText: MutableState<String>,
) {
    // Set from every phase, so it is true only while roleHelp is the latest accepted phase.
    // Leaving it, through roleOk, roleAuto or any other phase, returns the stall watchdog to its
    // 240 s limit.
    helpMode.value = phase == "roleHelp"
    // register and roleHelp write only the banner, because onPhase lowers the mask for them.
    // roleAuto, roleOk and every phase mapped by phaseText write the mask text instead.
    when (phase) {
        "register" -> bannerText.value = "请在此页面注册或登录小智账号（免费，已有账号直接登录）。\n完成后程序会自动继续配置，无需其他操作。"
        "roleAuto" -> maskText.value = "已解除角色选择卡点，正在自动重新选择「内测·vivi」…\n预计还剩约 25 秒"
        "roleHelp" -> bannerText.value = "请帮忙点一下：把「角色」选成 内测·vivi\n选好后程序会自动继续，无需其他操作"
        "roleOk" -> maskText.value = "角色已选好，正在继续配置…"
        // 控制台与激活码弹窗：文案不变（激活码推送另有 onPhase 与 onCodeReady）
        "console", "codeModal", "codeToggle" -> Unit
        else -> maskText.value = phaseText(phase)
    }
}

/** 网页里 http(s) 以外的链接（应用内跳转、下载等）交给系统打开；没有能打开的应用就记一行日志。 */
internal fun Context.openPetExternalUrl(url: String, tag: String) {
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the receiver is not an Activity
    // context. Only the two caught exception types are handled; anything else propagates to the
    // caller, here shouldOverrideUrlLoading.
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        // Only the scheme, the text before the first colon, is logged, so the rest of the link
        // stays out of the log. For example, "tel:123" is logged as "tel".
        AppLog.line(tag, "no app for ${url.substringBefore(':')}")
    } catch (e: SecurityException) {
        // A SecurityException arises when the matching activity cannot be started by this app, for
        // instance when it is not exported. It is logged the same way, by scheme only.
        AppLog.line(tag, "not allowed to open ${url.substringBefore(':')}")
    }
}
