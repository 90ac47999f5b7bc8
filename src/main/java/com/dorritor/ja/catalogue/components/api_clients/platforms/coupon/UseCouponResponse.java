/*
 * ApiClientResponse typed to a UseStatus body, the reply type of UseCouponClient.
 */
package com.dorritor.ja.catalogue.components.api_clients.platforms.coupon;

import com.dorritor.ja.catalogue.http.client.ApiClientResponse;
import com.dorritor.ja.catalogue.models.api.coupon.UseStatus;

public class UseCouponResponse extends ApiClientResponse<UseStatus> {
}
