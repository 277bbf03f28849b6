/*
 * Keeps the driver's pending orders in memory and turns them into display rows and automatic
 * dispatch requests. Incoming records go through addOrder, which indexes them by id and files
 * state-1 orders into either the reserved list (enabled) or the standard list (capped at 700).
 * refreshList copies the lists through the call-group filter and stamps each order with its
 * straight-line distance from the driver's active position. It then sorts them by the chosen mode
 * and hands them to buildResultRows, which filters them and fills the shared resultRows buffer.
 * autoDispatch and findNextOrder scan a distance-sorted copy of the standard list and pick the
 * first order that qualifies.
 */
package com.cyvazo.gumione;

import android.location.Location;

import app.log.DebugLog;
import app.packet.OrderList;
import app.packet.PacketMultiOrderItem;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 콜 정보를 관리한다.
 */
public class OrderManager {
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	protected static OrderManager instance = null;
	/**
	 * Filled by buildResultRows with one map per visible order (keys _id, state, KM, Cost, poid,
	 * distance, OrderType, SMemo, DMemo); SMemo and DMemo can be absent when memo parsing throws.
	 */
	protected ArrayList<Map<String, String>> resultRows = null;

	/**
	 * Orders with state 1 that are not enabled; addOrder keeps at most 700, dropping from the
	 * front, where the earliest added sit.
	 */
	protected ArrayList<OrderList> standardOrders = null;
	/**
	 * Orders with state 1 that are enabled; addOrder puts no size cap on this list.
	 */
	protected ArrayList<OrderList> reservedOrders = null;
	/**
	 * Every added record by id, whatever its state; clearStandardOrders and clearAllOrders leave
	 * this map as it is.
	 */
	protected HashMap<Integer, OrderList> ordersById = null;

	/**
	 * Stays null if creation fails; buildResultRows then throws when formatting, and its catch
	 * drops that order's row.
	 */
	protected NumberFormat distanceFormat = null;
	// 마지막으로 만든 결과 목록의 종류와 정렬 (reload 가 다시 쓴다)
	protected int lastListType = 0;
	protected int lastMode = 0;
	/**
	 * Fetched from the repository once here; autoDispatch and the call-group filters read this
	 * copy, while updateDistances and buildResultRows ask the repository again on each call.
	 */
	protected PlaybackState driverInfo = null;
	protected GlobalRepository prefs = null;

	public OrderManager() {
		this.resultRows = new ArrayList<Map<String, String>>();
		this.standardOrders = new ArrayList<OrderList>();
		this.reservedOrders = new ArrayList<OrderList>();
		this.ordersById = new HashMap<Integer, OrderList>();
		this.prefs = GlobalRepository.getInstance();
		this.driverInfo = this.prefs.getController();

		try {
			this.distanceFormat = NumberFormat.getInstance();
			// One fraction digit, so a distance of 2340 m formats as 2.34 km shown as "2.3".
			this.distanceFormat.setMaximumFractionDigits(1);
		} catch (Exception ex) {
			DebugLog.logError(ex.getMessage());
		}
	}

	public static OrderManager getInstance() {
		if (instance == null) {
			instance = new OrderManager();
		}
		return instance;
	}

	/**
	 * 조건에 맞는 콜을 찾아 자동 배차를 요청한다.
	 */
	public boolean autoDispatch() {
		// Nothing is searched when the normal order type is 0 or the standard list is empty.
		if (GlobalRepository.getInstance().getNormalOrderType() == 0) {
			return false;
		}
		if (this.standardOrders.size() == 0) {
			return false;
		}
		// Auto-dispatch runs only while server assignment is on.
		if (!this.driverInfo.isServerAssignment()) {
			return false;
		}

		try {
			OrderList dispatchOrder = null;

			// Sorting a copy keeps the order of standardOrders unchanged, though updateDistances
			// writes the distance into the shared OrderList objects.
			ArrayList<OrderList> sourceOrders = new ArrayList<OrderList>();
			sourceOrders.addAll(this.standardOrders);

			updateDistances(sourceOrders);
			sortByMode(sourceOrders, 0);

			if (sourceOrders.size() > 0) {
				PointInfo locationData = this.driverInfo.getActiveQueue();
				int errorValue = this.driverInfo.getAssignDistance();

				// A driver position that is zero or negative on either axis skips the search, so
				// no order is dispatched.
				if (locationData.getLatitude() > 0 && locationData.getLongitude() > 0) {
					ExpiringIntCache recentCacheB = prefs.getQueueB();
					ExpiringIntCache recentCacheC = prefs.getQueueC();

					for (int index = 0; index < sourceOrders.size(); index++) {
						OrderList candidate = sourceOrders.get(index);

						if (candidate == null) {
							continue;
						}
						if (!candidate.isEnabled() && Constants.flagM) {
							continue;
						}

						// An order is passed over if its poid entered queue B within the max
						// delay, or is held anywhere in queue C.
						if (recentCacheB.isFresh(candidate.getPoid(), prefs.getMaxDelay())
								| recentCacheC.contains(candidate.getPoid())) {
							continue;
						}

						int orderDistance = candidate.getDistance() / 1;
						int compareDistance = Constants.priceTable[Constants.counter] / 1;
						int compareCost = Constants.priceTable[Constants.counter] * 1;
						int candidateCost = candidate.getCost();

						// Takes the first order, nearest first, that is closer than the driver's
						// error-code distance and not in longMap. Its cost must also meet the
						// current price-table threshold; index 0 ("전체") accepts any cost.
						if (candidate.getDistance() < errorValue && !prefs.longMap.containsKey(candidate.getOrderId())
								&& (Constants.counter == 0
										|| Constants.priceTable[Constants.counter] <= candidate.getCost())) {
							// Example: errorValue 2000 and sorted distances 800 (id in longMap),
							// 1500 (cost 3000 under a 5000 threshold), 1900 (cost 6000) selects
							// the 1900 m order.
							dispatchOrder = candidate;
							break;
						}
					}
				}
			}

			if (dispatchOrder != null) {
				try {
					// The order is flagged as auto-run and its dispatch state is set to 'P'; the
					// inner catch swallows failures here, so true is returned either way.
					dispatchOrder.setAutoRun(true);
					DebugLog.logError("\ub2e8\ub9d0\uae30 \uc790\ub3d9\ubc30\ucc28\uc694\uccad:" + dispatchOrder.getOrderId());
					this.prefs.getDispatchClient().setDispatchState(dispatchOrder.getOrderId(), 'P');
				} catch (Exception ex) {
				}
				return true;
			}
		} catch (Exception ex) {

		}

		// Reached when no candidate matched or anything above threw.
		return false;
	}

	/**
	 * 현재상태에 맞는 기본콜리스트를 가져온다.
	 */
	public void fillStandardOrders(ArrayList<OrderList> targetList) {
		// Appends to targetList without clearing it; an empty standard list adds nothing.
		for (int i = 0; i < this.standardOrders.size(); i++) {
			int category = this.standardOrders.get(i).getExtraCount();

			// A call group of 0 means no group filter: the whole list is added once and the loop
			// stops. Otherwise only orders whose group equals the call group are added.
			if (this.driverInfo.getCallGroup() == 0) {
				targetList.addAll(this.standardOrders);
				break;
			} else {
				if (this.driverInfo.getCallGroup() == this.standardOrders.get(i).getExtraCount()) {
					targetList.add(this.standardOrders.get(i));
				}
			}
		}
	}

	/**
	 * 현재상태에 맞는 예약콜리스트를 가져온다.
	 */
	public void fillReservedOrders(ArrayList<OrderList> targetList) {
		// Appends to targetList without clearing it; an empty reserved list adds nothing.
		for (int i = 0; i < this.reservedOrders.size(); i++) {
			int category = this.reservedOrders.get(i).getExtraCount();

			// Same rule as for standard orders: a call group of 0 adds every reserved order at once.
			if (this.driverInfo.getCallGroup() == 0) {
				targetList.addAll(this.reservedOrders);
				break;
			} else {
				if (this.driverInfo.getCallGroup() == this.reservedOrders.get(i).getExtraCount()) {
					targetList.add(this.reservedOrders.get(i));
				}
			}
		}
	}

	/**
	 * 리스트 결과용 버퍼를 가져온다.
	 */
	public ArrayList<Map<String, String>> getResultRows() {
		// Recreates the buffer only if it is null, so callers get the same list object that
		// refreshList clears and refills.
		if (this.resultRows == null) {
			this.resultRows = new ArrayList<Map<String, String>>();
		}
		return this.resultRows;
	}

	/**
	 * 리스트에서 주어진 거리 입력보다 짧은 콜을 가져온다.
	 */
	public OrderList findNextOrder(int distanceLimit) {
		OrderList selectedOrder = null;

		try {
			// Only normal order type 1 searches; any other value returns null.
			int normalType = GlobalRepository.getInstance().getNormalOrderType();

			if (normalType == 1) {
				ArrayList<OrderList> sortedOrders = getSortedOrders();
				ExpiringIntCache cacheA = GlobalRepository.getInstance().getQueueA();
				int sexMask = 0;

				for (int i = 0; i < sortedOrders.size(); i++) {
					OrderList order = sortedOrders.get(i);
					// The list is sorted nearest first, so the first order beyond the limit ends
					// the search with no pick; limit 1000 over distances 400, 900, 1200 stops at
					// 1200 unless 400 or 900 qualified.
					if (distanceLimit < order.getDistance()) {
						return selectedOrder;
					}

					// Orders whose poid entered queue A within the max delay are skipped;
					// otherwise the first one with rank not above the getSex value is chosen.
					if (!cacheA.isFresh(order.getPoid(), prefs.getMaxDelay())) {
						sexMask = GlobalRepository.getInstance().getSex();
						if (order.getRank() <= sexMask) {
							selectedOrder = order;
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			// Exceptions are logged and whatever was chosen so far, usually null, is returned.
			DebugLog.logError("\ub2e8\ub9d0\uae30 \uc790\ub3d9 : " + ex.toString());
		}

		return selectedOrder;
	}

	/**
	 * 콜리스트 건수
	 */
	public int getOrderCount() {
		return this.standardOrders.size();
	}

	/**
	 * 콜 아이디로 콜 정보를 가져온다.
	 */
	public OrderList getOrderById(int orderId) {
		// Returns null for an unknown id.
		return this.ordersById.get(orderId);
	}

	/**
	 * 콜을 리스트에서 삭제한다.
	 */
	public synchronized void removeOrder(int orderId) {
		removeById(orderId);
	}

	/**
	 * 콜을 추가한다.
	 */
	public void addOrderRecord(PacketMultiOrderItem item) {
		// The packet's state code becomes extraCount, the key matched against the driver's call
		// group, and isCaba becomes the enabled flag that picks the reserved list.
		OrderList order = new OrderList();
		order.setOrderId(item.getOrderId());
		order.setExtraCount(item.getStateCode());
		order.setSmemo(item.getSmemoText());
		order.setDmemo(item.getMemoD());
		order.setEnabled(item.isCaba());
		order.setPoid(item.getPoid());
		order.setState(item.getState());
		order.setLongitude(item.getPlo());
		order.setLatitude(item.getPla());
		order.setCost(item.getCost());
		addOrder(order);
	}

	/**
	 * 콜을 추가한다.
	 */
	public synchronized void addOrder(OrderList record) {
		if (record == null) {
			return;
		}
		// Removing first makes re-adding an id replace the old record instead of duplicating it in
		// the map or a list.
		removeOrderEntry(record);
		this.ordersById.put(record.getOrderId(), record);
		// Records whose state is not 1 are kept only in ordersById and never appear in either
		// list.
		if (record.getState() == 1) {
			if (record.isEnabled()) {
				this.reservedOrders.add(record);
			} else {
				this.standardOrders.add(record);
				// Example: a list that grows to 701 gives excess 1, so index 0, the earliest
				// added, is removed.
				int excess = this.standardOrders.size() - 700;
				if (this.standardOrders.size() > 700) {
					for (int i = 0; i < excess; i++) {
						this.standardOrders.remove(0);
					}
				}
			}
		}
	}

	/**
	 * 콜 리스트 결과를 다시 만든다.
	 */
	public synchronized void refreshList(int listType, int mode) {
		// Stored so reload can rebuild the list with the same arguments.
		this.lastListType = listType;
		this.lastMode = mode;
		// The shared buffer is emptied first, so rows never accumulate across refreshes.
		getResultRows().clear();
		ArrayList<OrderList> orders = new ArrayList<OrderList>();
		ArrayList<OrderList> extraOrders = new ArrayList<OrderList>();
		// listType 0 shows both lists, each sorted on its own. Reserved orders come first in
		// caba rider mode; otherwise standard orders come first. listType 1 shows only standard orders,
		// and any other value shows only reserved ones.
		if (listType == 0) {
			if (this.prefs.isCabaRiderMode()) {
				fillReservedOrders(orders);
				updateDistances(orders);
				sortReservedByMode(orders, mode);

				fillStandardOrders(extraOrders);
				updateDistances(extraOrders);
				sortByMode(extraOrders, mode);

				// Each half is sorted on its own before joining, so one list's orders never mix
				// into the other's.
				orders.addAll(extraOrders);
			} else {
				fillStandardOrders(orders);
				updateDistances(orders);
				sortByMode(orders, mode);

				fillReservedOrders(extraOrders);
				updateDistances(extraOrders);
				sortReservedByMode(extraOrders, mode);

				orders.addAll(extraOrders);
			}

		} else if (listType == 1) {
			fillStandardOrders(orders);
			updateDistances(orders);
			sortByMode(orders, mode);
		} else {
			fillReservedOrders(orders);
			updateDistances(orders);
			sortReservedByMode(orders, mode);
		}
		// Rows are built in this combined order, and filtering keeps that order.
		buildResultRows(orders);
	}

	/**
	 * 마지막 조건으로 콜 리스트 결과를 다시 만든다.
	 */
	public void reload() {
		// Before any refreshList call both fields are 0, which shows both lists sorted by
		// distance.
		refreshList(this.lastListType, this.lastMode);
	}

	/**
	 * 목록이 바뀌었음을 화면들에 알린다 (2020: 진행/완료 목록 갱신).
	 */
	public void notifyChanged() {
		AppSingleton.getInstance().postEmpty(2020);
	}

	/**
	 * 콜 아이디로 리스트에서 콜을 삭제한다.
	 */
	protected void removeById(int orderId) {
		// Removes the id from the map, then from the first list holding it, checking reserved
		// before standard, and stops after one removal.
		if (this.ordersById.containsKey(orderId)) {
			this.ordersById.remove(orderId);
		}
		for (int index = 0; index < this.reservedOrders.size(); index++) {
			if (this.reservedOrders.get(index).getOrderId() == orderId) {
				this.reservedOrders.remove(index);
				return;
			}
		}
		for (int index = 0; index < this.standardOrders.size(); index++) {
			if (this.standardOrders.get(index).getOrderId() == orderId) {
				this.standardOrders.remove(index);
				return;
			}
		}
	}

	/**
	 * 콜을 리스트에서 삭제한다.
	 */
	public synchronized void removeOrderEntry(OrderList order) {
		// A null record is ignored.
		if (order == null) {
			return;
		}
		removeById(order.getOrderId());
	}

	/**
	 * 기본콜리스트를 초기화한다.
	 */
	public void clearStandardOrders() {
		// Empties only the list; records stay in ordersById and reserved orders are untouched.
		this.standardOrders.clear();
	}

	/**
	 * 리스트를 초기화한다.
	 */
	public void clearAllOrders() {
		this.standardOrders.clear();
		this.reservedOrders.clear();
	}

	/**
	 * 콜 아이디가 0이 아니면 삭제한다.
	 */
	public synchronized void removeOrderUnlessZero(int orderId) {
		// Id 0 is ignored.
		if (orderId == 0) {
			return;
		}
		removeById(orderId);
	}

	/**
	 * 콜 리스트를 정렬한다.(일반콜)
	 */
	public void sortByMode(ArrayList<OrderList> targetList, int mode) {
		// Mode 0 sorts by distance ascending, 1 by short memo ignoring case, 2 by creation time
		// newest first, 3 by id descending; any other mode falls back to distance.
		switch (mode) {
		case 0:
			Collections.sort(targetList, new ByDistanceComparator());
			break;
		case 2:
			Collections.sort(targetList, new ByTimeDescComparator());
			break;
		case 1:
			Collections.sort(targetList, new ByNameComparator());
			break;
		case 3:
			Collections.sort(targetList, new ByIdDescComparator());
			break;
		default:
			Collections.sort(targetList, new ByDistanceComparator());
		}
	}

	/**
	 * 콜 리스트를 정렬한다.(예약콜)
	 */
	public void sortReservedByMode(ArrayList<OrderList> targetList, int mode) {
		// Unlike standard orders, mode 2 sorts oldest first and mode 3 by id ascending; mode 1
		// compares memo plus creation time, and mode 0 or any other value sorts by distance.
		switch (mode) {
		case 1:
			Collections.sort(targetList, new ByNameAndTimeComparator());
			break;
		case 2:
			Collections.sort(targetList, new ByTimeAscComparator());
			break;
		case 3:
			Collections.sort(targetList, new ByIdAscComparator());
			break;
		case 0:
			Collections.sort(targetList, new ByDistanceComparator());
			break;
		default:
			Collections.sort(targetList, new ByDistanceComparator());
			break;
		}
	}

	/**
	 * 거리순으로 정렬된 기본콜 리스트를 가져온다.
	 */
	synchronized ArrayList<OrderList> getSortedOrders() {
		// Returns a new distance-sorted list and leaves standardOrders in its original order.
		ArrayList<OrderList> sourceOrders = new ArrayList<OrderList>();
		sourceOrders.addAll(this.standardOrders);
		updateDistances(sourceOrders);
		sortByMode(sourceOrders, 0);
		return sourceOrders;
	}

	/**
	 * 콜과 차량간의 거리를 계산한다.(직선거리)
	 */
	public void updateDistances(ArrayList<OrderList> targetList) {
		// The driver position is held as integer micro-degrees; dividing by 1e6 gives degrees,
		// e.g. 37500000 becomes 37.5.
		PointInfo locationData = GlobalRepository.getInstance().getController().getActiveQueue();

		Location myLocation = new Location("");
		myLocation.setLatitude(locationData.getLatitude() / 1e6);
		myLocation.setLongitude(locationData.getLongitude() / 1e6);

		for (int i = 0; i < targetList.size(); i++) {
			OrderList order = targetList.get(i);

			if (order != null) {
				Location orderLoc = order.getLocation();
				if (orderLoc == null) {
					// Orders with no location get the 444444444 sentinel, which sorts last by
					// distance and shows as "--".
					order.setDistance(444444444);
				} else {
					// distanceTo returns metres as a float; the cast truncates toward zero.
					order.setDistance((int) myLocation.distanceTo(orderLoc));
				}
			}
		}
	}

	/**
	 * 세팅값에 따라서 콜을 필터링함
	 */
	public void buildResultRows(ArrayList<OrderList> targetList) {
		ArrayList<Map<String, String>> rows = getResultRows();

		// A view distance of 0 sets no limit; the limit applies only to orders that are not
		// enabled.
		int maxDistance = GlobalRepository.getInstance().getController().getViewDistance();
		int genderPref = GlobalRepository.getInstance().getSex();
		ExpiringIntCache cacheA = GlobalRepository.getInstance().getQueueA();
		ExpiringIntCache cacheC = GlobalRepository.getInstance().getQueueC();

		for (int i = 0; i < targetList.size(); i++) {
			OrderList order = targetList.get(i);
			if (order == null) {
				continue;
			}
			// Rank 0 orders show to everyone; any other rank shows only when it equals the getSex
			// value.
			if (order.getRank() > 0 && order.getRank() != genderPref) {
				continue;
			}

			// Uses the min delay here, while autoDispatch and findNextOrder check freshness
			// against the max delay.
			boolean recentlyProcessed = cacheA.isFresh(order.getPoid(), prefs.getMinDelay());
			boolean recentlyRejected = cacheC.contains(order.getPoid());

			if (recentlyProcessed || recentlyRejected) {
				continue;
			}

			StringBuffer distanceText = null;
			int distanceValue = 0;

			try {
				distanceText = new StringBuffer();
				distanceValue = order.getDistance();

				if (distanceValue < 444444444) {
					// Under 30 m shows as "00"; otherwise metres become kilometres, e.g. 2340
					// shows "2.3".
					if (distanceValue < 30) {
						distanceText.append("00");
					} else {
						distanceText.append(this.distanceFormat.format((double) distanceValue / 1000.0));
					}
				} else {
					distanceText.append("--");
				}
				String[] extraInfo = { "", "" };

				// A null memo throws here, and the outer catch drops the whole order.
				String[] parts = order.getDmemo().split(":");
				String memo = order.getSmemo();
				String[] memoParts = memo.split("-");

				NumberFormat nf = NumberFormat.getInstance();

				HashMap<String, String> rowData = new HashMap<String, String>();

				// 메모 처리에 실패해도 행은 추가한다.
				try {
					// Orders that are not enabled show both memos unchanged.
					if (order.isEnabled() == false) {
						rowData.put("SMemo", order.getSmemo());
						rowData.put("DMemo", order.getDmemo());
					} else {
						// 마지막 '-' 를 기준으로 앞뒤를 나눈다.
						int tailLength;
						// Scans backward for the last '-'. For "A-B-C", tailLength stops at 1, giving
						// extraInfo "A-B" and "C". If there is no '-', both parts stay empty.
						for (tailLength = 0; tailLength < order.getSmemo().length() && !order.getSmemo()
								.substring(order.getSmemo().length() - (tailLength + 1), order.getSmemo().length())
								.contains("-"); tailLength++) {

						}

						// tailLength equals the memo length only when no '-' was found.
						if (tailLength < order.getSmemo().length()) {
							extraInfo[0] = order.getSmemo().substring(0, order.getSmemo().length() - (tailLength + 1));
							extraInfo[1] = order.getSmemo().substring(order.getSmemo().length() - tailLength,
									order.getSmemo().length());
						}

						String mt = "";
						String mescTail = "";

						// The reservation time is built from today's date plus parts[1] and
						// parts[2]; a parse failure skips to the empty catch and leaves SMemo and
						// DMemo unset.
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
						Date currentDate = new Date();
						String dateStr = formatter.format(currentDate);

						SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						SimpleDateFormat tFormat = new SimpleDateFormat("HH:mm");

						// Needs at least four ':' fields; for short memo "A-B-C" and detail
						// "R:14:30:Home" + char 0x06 + "Gate", SMemo becomes "A-B/Home" and DMemo
						// "Gate".
						if (parts.length > 3) {
							Date reservationDate = dtFormat.parse(dateStr + " " + parts[1] + ":" + parts[2] + ":" + "00");
							long now = System.currentTimeMillis();
							long scheduled = reservationDate.getTime();

							String[] tailParts = parts[3].split(String.valueOf((char) 0x06));
							for (int index = 0; index < tailParts.length; index++) {
								if (index == 0) {
									mt = tailParts[index];
								} else if (index == 1) {
									mescTail = tailParts[index];
								}
							}

							rowData.put("SMemo", extraInfo[0] + "/" + mt);
							rowData.put("DMemo", mescTail);
						} else {
							rowData.put("SMemo", extraInfo[0]);
							rowData.put("DMemo", "");
						}
					}
				} catch (Exception ex) {
				}

				rowData.put("_id", String.valueOf(order.getOrderId()));
				rowData.put("state", String.valueOf(order.getState()));

				if (order.isEnabled() == true) {
					// Enabled orders get a fixed prefix and a line break before the distance text.
					rowData.put("KM", "(\ud53d)" + "\n" + distanceText.toString());
				} else {
					rowData.put("KM", distanceText.toString());
				}

				// A cost of 0 shows blank; otherwise whole thousands, e.g. 12500 shows "12".
				if (order.getCost() == 0) {
					rowData.put("Cost", "");
				} else {
					rowData.put("Cost", order.getCost() / 1000 + "");
				}

				rowData.put("poid", String.valueOf(order.getPoid()));
				rowData.put("distance", String.valueOf(distanceValue));
				rowData.put("OrderType", String.valueOf(order.isEnabled()));

				// Enabled orders are always added; others only within the view distance.
				if (order.isEnabled() == false) {
					if ((maxDistance == 0) || (distanceValue <= maxDistance)) {
						rows.add(rowData);
					}

				} else {

					rows.add(rowData);
				}
			} catch (Exception ex) {

			}

			// At most 500 rows are built per refresh.
			if (rows.size() >= 500)
				break;
		}
	}

	/**
	 * Orders by creation time, oldest first, using the millisecond difference cast to int.
	 */
	protected class ByTimeAscComparator implements Comparator<OrderList> {
		public int compare(OrderList left, OrderList right) {
			return (int) (left.getCreatedMillis() - right.getCreatedMillis());
		}
	}

	/**
	 * Same difference with the operands swapped, giving newest first.
	 */
	protected class ByTimeDescComparator implements Comparator<OrderList> {
		public int compare(OrderList left, OrderList right) {
			return (int) (right.getCreatedMillis() - left.getCreatedMillis());
		}
	}

	/**
	 * Ascending distance, so orders with the missing-location sentinel come last.
	 */
	protected class ByDistanceComparator implements Comparator<OrderList> {
		public int compare(OrderList left, OrderList right) {
			return (left.getDistance() - right.getDistance());
		}
	}

	/**
	 * Ascending order id.
	 */
	protected class ByIdAscComparator implements Comparator<OrderList> {
		public int compare(OrderList left, OrderList right) {
			return left.getOrderId() - right.getOrderId();
		}
	}

	/**
	 * Descending order id.
	 */
	protected class ByIdDescComparator implements Comparator<OrderList> {
		public int compare(OrderList left, OrderList right) {
			return right.getOrderId() - left.getOrderId();
		}
	}

	/**
	 * Compares short memos ignoring case.
	 */
	protected class ByNameComparator implements Comparator<OrderList> {
		public int compare(OrderList left, OrderList right) {
			return (left.getSmemo()).compareToIgnoreCase(right.getSmemo());
		}
	}

	/**
	 * Joins each short memo with its creation millis as text, so equal memos are ordered by those
	 * digits compared as characters; each comparison is also written to the error log.
	 */
	protected class ByNameAndTimeComparator implements Comparator<OrderList> {
		public int compare(OrderList left, OrderList right) {
			DebugLog.logError(
					left.getSmemo() + left.getCreatedMillis() + "  " + right.getSmemo() + right.getCreatedMillis());
			return (left.getSmemo() + left.getCreatedMillis())
					.compareToIgnoreCase(right.getSmemo() + right.getCreatedMillis());
		}
	}
}
