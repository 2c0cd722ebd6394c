/* Renders the work-order paper of one document group for review. Tapping a field opens
   vellebex-paper://field/<form key> and a material line vellebex-paper://row/<index>; the app
   turns these into the actions "field/<key>" and "row/<i>". */
function renderDocumentPaper(data) {
  var form = data.form || {};
  var vehicle = data.vehicle || {};
  var locations = data.locations || [];
  var rows = data.rows || [];
  var unread = "Okunamadı — dokunun";
  var meters = vehicle.meterRequirements || {};

  function locationName(id) {
    for (var i = 0; i < locations.length; i++) if (locations[i] && locations[i].id === id) return locations[i].name || id;
    return id || "";
  }

  /* A tappable field; a required one without a value is marked. */
  function field(label, key, value, wide, required) {
    var node = paperField(label, value || (required ? unread : "—"), "vellebex-paper://field/" + key, wide);
    if (!value && required) node.classList.add("missing");
    return node;
  }

  var warnings = [];
  ["docGroupWarnings", "docWarnings"].forEach(function (key) {
    String(form[key] || "").split("\n").forEach(function (line) { if (line.trim()) warnings.push(line.trim()); });
  });
  String(form.docUnassigned || "").split("\n").forEach(function (line) {
    if (line.trim()) warnings.push("Eşleşmeyen satır: " + line.trim());
  });
  var aside = document.getElementById("warnings");
  aside.textContent = "";
  if (warnings.length) {
    aside.appendChild(el("h2", null, "Kontrol edilecekler"));
    var list = el("ul");
    warnings.forEach(function (text) { list.appendChild(el("li", null, text)); });
    aside.appendChild(list);
    aside.hidden = false;
  } else {
    aside.hidden = true;
  }

  var paper = document.getElementById("paper");
  paper.textContent = "";
  paper.appendChild(paperHead(data.logo, data.company, data.index || 1, data.count || 1));
  paper.appendChild(el("h1", null, data.facility ? "TESİS İŞ EMRİ" : "ARAÇ İŞ EMRİ"));

  var plate = vehicle.plate ? vehicle.plate + (vehicle.name ? " · " + vehicle.name : "") : "";
  var fields = el("section", "fields");
  fields.appendChild(field(data.facility ? "Tesis" : "Plaka", "docVehicleId", plate, true, true));
  fields.appendChild(field("Tarih", "docDate", paperDate(form.docDate), false, true));
  fields.appendChild(field("Bitiş tarihi", "docEndDate", paperDate(form.docEndDate)));
  fields.appendChild(field("Saat", "docTime", form.docTime));
  fields.appendChild(field("Teslim alan", "docAssignedTo", form.docAssignedTo));
  fields.appendChild(field("KM", "docKm", paperNumber(form.docKm), false, meters.km && !meters.optional));
  fields.appendChild(field("Motor saati", "docHours", paperNumber(form.docHours), false, meters.hours && !meters.optional));
  fields.appendChild(field("Konu", "docTitle", form.docTitle, true, true));
  fields.appendChild(field("Açıklama", "docDescription", form.docDescription, true));
  fields.appendChild(field("Evrak no", "docNo", form.docNo, true));
  paper.appendChild(fields);

  var table = el("table", "lines");
  var head = el("tr");
  ["#", "Malzeme", "Depo", "Miktar", "Evrakta okunan"].forEach(function (title) { head.appendChild(el("th", null, title)); });
  table.appendChild(head);
  rows.forEach(function (row, index) {
    var qty = row.qty === null || row.qty === undefined || row.qty === "" ? "" : paperNumber(row.qty) + " " + (row.unit || "");
    var seen = row.observedQty === null || row.observedQty === undefined ? "" : paperNumber(row.observedQty) + " " + (row.observedUnit || "");
    var cells = [String(index + 1), row.name || row.productName || row.productId || "", locationName(row.locationId), qty, seen];
    var line = el("tr", "row" + (!row.productId || !row.locationId || !qty ? " missing" : ""));
    cells.forEach(function (text, column) {
      var cell = el("td", column >= 3 ? "number" : null);
      var link = el("a", null, text || (column >= 1 && column <= 3 ? unread : ""));
      link.href = "vellebex-paper://row/" + index;
      cell.appendChild(link);
      line.appendChild(cell);
    });
    table.appendChild(line);
  });
  if (!rows.length) {
    var empty = el("tr");
    var cell = el("td", "missing", "Malzeme satırı yok. Taslağa dönüp malzeme ekleyin.");
    cell.colSpan = 5;
    empty.appendChild(cell);
    table.appendChild(empty);
  }
  paper.appendChild(table);
  paper.appendChild(el("p", "hint", "Renkli alanlara ve satırlara dokunarak evrakla karşılaştırın ve düzeltin."));
  paper.appendChild(paperSignatures());
}
